/*
 * Runs loadMenuFromUrl against a MockWebServer whose URL is passed through the menu.config.url
 * system property. A valid JSON list is parsed into MenuItems. An error status, an empty body, a
 * non-JSON body or an unreachable server each yields the three default items.
 */
package com.melvitro.app

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class MenuConfigLoaderTest {
    private val server = MockWebServer()
    private val defaultTitles = listOf("首页", "搜索", "关于我们")

    @After
    fun tearDown() {
        System.clearProperty("menu.config.url")
        server.shutdown()
    }

    private fun load(response: MockResponse?): List<MenuItem> {
        val url = server.url("/up/menu.json").toString()
        // A null response shuts the server down before the request, so the load meets a refused
        // connection rather than an HTTP reply.
        if (response == null) server.shutdown() else server.enqueue(response)
        System.setProperty("menu.config.url", url)
        return runBlocking { MenuConfigLoader.loadMenuFromUrl() }
    }

    @Test
    fun loadsServedMenu() {
        val items = load(MockResponse().setBody("""[{"title":"影视","url":"http://localhost/v"}]"""))
        assertEquals(listOf(MenuItem("影视", "http://localhost/v")), items)
        // The loader requests exactly the path given in the property.
        assertEquals("/up/menu.json", server.takeRequest().path)
    }

    @Test
    fun fallsBackToDefaultMenu() {
        assertEquals(defaultTitles, load(MockResponse().setResponseCode(404)).map { it.title })
        assertEquals(defaultTitles, load(MockResponse().setBody("")).map { it.title })
        assertEquals(defaultTitles, load(MockResponse().setBody("<html>502 Bad Gateway</html>")).map { it.title })
        assertEquals(defaultTitles, load(null).map { it.title })
    }

    @Test
    fun firstMenuUrlOfEmptyMenuIsHome() {
        // menuList is shared state that is set directly here. With an empty list, getFirstMenuURL
        // falls back to HOME_URL.
        MenuConfigLoader.menuList = emptyList()
        assertEquals(MenuConfigLoader.HOME_URL, MenuConfigLoader.getFirstMenuURL())
    }
}
