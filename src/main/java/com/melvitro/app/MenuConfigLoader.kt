/*
 * Keeps the app's menu as title/URL pairs, starting from a built-in three-entry list, and fetches
 * a replacement list as JSON over HTTP. loadMenuFromUrl only returns its list and does not assign
 * menuList, so callers must store the result before getFirstMenuURL sees it. Network errors, a
 * non-success status or bad JSON all give the built-in list.
 */
package com.melvitro.app

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object MenuConfigLoader {
    /**
     * This is a getter, so it reads the system property "menu.config.url" on each access and a
     * runtime override takes effect on the next load.
     */
    private val MENU_CONFIG_URL get() = System.getProperty("menu.config.url", "https://media-portal.example/up/menu.json")

    const val HOME_URL = "https://media-portal.example"
    const val SEARCH_URL = "https://media-portal.example/plus/search.php?q=aaa"
    const val ABOUT_URL = "https://media-portal.example/wap/15717.html"

    // 默认菜单
    private val defaultMenuList = listOf(
        MenuItem("首页", HOME_URL),
        MenuItem("搜索", SEARCH_URL),
        MenuItem("关于我们", ABOUT_URL)
    )

    // 当前菜单列表
    var menuList: List<MenuItem> = defaultMenuList


    fun getFirstMenuURL() : String{
        // An empty menuList falls back to HOME_URL.
        return menuList.firstOrNull()?.url ?: HOME_URL
    }

    // 异步加载远程菜单
    suspend fun loadMenuFromUrl(): List<MenuItem> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(MENU_CONFIG_URL)
                .get()
                .build()
            val client = OkHttpClient()
            val response = client.newCall(request).execute()
            // The response is closed here because its body is never read on this path.
            if (!response.isSuccessful) return@withContext defaultMenuList.also { response.close() }

            val json = response.body!!.string()
            val type = object : TypeToken<List<MenuItem>>() {}.type
            // Gson returns null for an empty body, so that case also yields the defaults.
            Gson().fromJson<List<MenuItem>>(json, type) ?: defaultMenuList
        } catch (e: IOException) {
            e.printStackTrace()
            defaultMenuList
        } catch (e: JsonParseException) {
            // 返回的不是菜单JSON, 同样使用默认菜单
            e.printStackTrace()
            defaultMenuList
        }
    }

}
