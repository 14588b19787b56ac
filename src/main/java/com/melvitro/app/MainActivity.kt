/*
 * Hosts a single browser screen: a WebView under a toolbar, plus a side drawer whose entries come
 * from a remotely loaded menu list. onCreate wires the toolbar and drawer, configures the WebView
 * through initWebView, starts WebViewPlayService and creates a partial wake lock. initSlideMenu
 * then fills the drawer in a coroutine and, once that coroutine completes, loads the first menu
 * URL. Drawer item ids are positions in MenuConfigLoader.menuList, so a tapped item maps straight
 * to its list entry. The WebChromeClient handles page progress, titles, fullscreen video and file
 * inputs, and onActivityResult hands picked files back through the stored uploadMessage callback.
 * A JavaScript bridge lets page scripts store video playback positions per page URL in
 * VideoProgressDB.
 */
package com.melvitro.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ui.AppBarConfiguration
import com.google.android.material.navigation.NavigationView
import com.melvitro.app.databinding.ActivityMainBinding
import com.melvitro.app.db.VideoProgressDB
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    private var appBarConfiguration: AppBarConfiguration? = null
    private lateinit var toolbar: Toolbar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var progressBar: ProgressBar
    private lateinit var webview: WebView
    /**
     * Pending answer for the page's file input. It is set in onShowFileChooser and cleared after a
     * result is delivered, either in onActivityResult or when no picker could be started, so at
     * most one request is outstanding.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that ties the picker started in onShowFileChooser to its result in
     * onActivityResult.
     */
    private val REQUEST_SELECT_FILE = 100
    /**
     * Created in onCreate, acquired in onStart when not already held, and released in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // init db
        VideoProgressDB.init(this)

        // 初始化视图组件
        // 工具栏设置左边按钮&样式
        toolbar = binding.appBarMain.toolbar
        toolbar.setNavigationIcon(R.drawable.baseline_menu_24)
        setSupportActionBar(toolbar)

        // 左滑抽屉菜单
        drawerLayout = binding.drawerLayout
        navView = binding.navView
        // The toggle links the toolbar's navigation button to the drawer. Registering it as a
        // drawer listener lets its icon follow the drawer's slide, and syncState matches the icon
        // to the drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // 工具栏左上角显示返回按钮
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progressBar = findViewById(R.id.progress_bar)
        // These lookups work because binding.root was set as the content view above.
        webview = findViewById(R.id.webview)

        // 初始化WebView
        initWebView()

        // 初始化左滑菜单
        initSlideMenu()

        // 启动webview后台服务
        val serviceIntent = Intent(this, WebViewPlayService::class.java)
        // From API 26 a background service start needs startForegroundService, and the service
        // must then promptly call startForeground, as the platform requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        //唤醒锁
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MediaPlay:VideoPlay"
        )

        // 左滑菜单点击监听
        navView.setNavigationItemSelectedListener {
            // Tapping the entry that is already checked returns early, so the current page is not
            // reloaded.
            val clickItem = navView.checkedItem
            if (clickItem != null && it.itemId == clickItem.itemId) {
                // 重复点击, 不处理
                return@setNavigationItemSelectedListener true
            }
            // initSlideMenu uses each entry's list index as its item id, so tapping the item with
            // id 2 loads menuList[2].url.
            val menuIndex = it.itemId
            webview.loadUrl(MenuConfigLoader.menuList[menuIndex].url)
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            true
        }


        // 标准方式拦截系统返回
        onBackPressedDispatcher.addCallback {
            // Back handling goes in this order: close an open drawer first, then step back through
            // the WebView history, and only then fall through to the default behaviour.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                if (webview.canGoBack()) {
                    webview.goBack()
                } else {
                    // 暂时停用本回调，交给默认返回处理，避免递归
                    isEnabled = false
                    // The callback is disabled before dispatching so the dispatcher skips it and
                    // runs the default action, such as finishing the activity, instead of calling
                    // back into this block. It is enabled again afterwards in case the activity
                    // stays open.
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    private fun initWebView() {
        webview.settings.apply {
            // Lets page media autoplay without a tap, which the fullscreen video and
            // progress-saving paths rely on.
            mediaPlaybackRequiresUserGesture = false
            javaScriptEnabled = true
            domStorageEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            // 允许 WebView 加载包含 https 和 http 的混合内容
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        //全局屏幕常亮
        webview.keepScreenOn = true // 屏幕高亮
        // Remote debugging is turned on only for debuggable builds. Kotlin's infix and binds
        // tighter than !=, so this reads as 0 != (flags and FLAG_DEBUGGABLE).
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)

        // Exposes JSInterface to page scripts as the global object Android. Only its
        // @JavascriptInterface methods can be called from the page.
        webview.addJavascriptInterface(JSInterface(), "Android")
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 设置加载进度条为0
                progressBar.progress = 0
                progressBar.visibility = View.GONE
            }
        }

        webview.webChromeClient = object : WebChromeClient() {
            private var fullscreenHolder: FrameLayout? = null
            private var customView: View? = null
            private var videoView: VideoView? = null
            private val contentFrame: FrameLayout? = null
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // 隐藏或显示进度条
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
                progressBar.progress = newProgress
            }

            // The page title becomes the toolbar title. The download listener and the image sheet
            // later read it back as a file name hint and a sheet title.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // 获取网页标题，不要直接使用URL
                this@MainActivity.toolbar.title = title
            }

            override fun getVideoLoadingProgressView(): View? {
                return super.getVideoLoadingProgressView()
            }

            // Fullscreen video: the page's video view goes into a new holder added to the window's
            // decor view, so it covers the toolbar and the drawer. onHideCustomView reverses each
            // step, so the two calls must come in pairs.
            override fun onShowCustomView(
                view: View?,
                callback: CustomViewCallback?
            ) {
                customView = view
                fullscreenHolder = FrameLayout(this@MainActivity)
                fullscreenHolder!!.addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // The decor view is treated as a FrameLayout so the holder can be stacked on top
                // of the existing content.
                val decor = window.decorView as FrameLayout
                decor.addView(fullscreenHolder, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                customView?.keepScreenOn = true
                setCustomFullscreen(true)
            }

            // Uses the holder and view saved by onShowCustomView and then clears both fields,
            // ready for the next fullscreen session.
            override fun onHideCustomView() {
                val decor = window.decorView as FrameLayout
                decor.removeView(fullscreenHolder)
                customView!!.keepScreenOn = false
                setCustomFullscreen(false)
                fullscreenHolder = null
                customView = null
                videoView?.apply {
                    setOnErrorListener(null)
                    setOnCompletionListener(null)
                    videoView = null
                }
                contentFrame?.requestFocus()
            }

            // Below API 30 the window flags are changed; from API 30 the WindowInsetsController
            // hides and shows the bars.
            private fun setCustomFullscreen(fullscreen: Boolean) {
                if (fullscreen) {
                    // 设置全屏
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Both flags are in the mask but only FLAG_FULLSCREEN is in the value.
                        // This sets FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN.
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        )
                    } else {
                        val controller = window.insetsController
                        // Only the status bar is hidden. With transient-by-swipe behaviour, a
                        // swipe brings it back briefly.
                        controller?.hide(WindowInsets.Type.statusBars())
                        controller?.systemBarsBehavior =
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                } else {
                    // 取消全屏
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Only FLAG_FORCE_NOT_FULLSCREEN is in the mask, so this sets it and
                        // leaves FLAG_FULLSCREEN as it was. The forcing flag overrides fullscreen
                        // and brings the status bar back.
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        )
                    } else {
                        window.insetsController?.apply {
                            // Leaving fullscreen shows both the status and navigation bars, not
                            // only the status bar hidden earlier.
                            show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                            systemBarsBehavior =
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A request that is still pending gets a null answer before it is replaced, so the
                // earlier file input is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                }
                uploadMessage = filePathCallback
                val i = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
                val acceptType = fileChooserParams.acceptTypes!!.firstOrNull()
                i.type = if (acceptType.isNullOrEmpty()) {
                    "*/*"
                } else if (acceptType.startsWith(".")) {
                    // support mime-type filter
                    when (acceptType.lowercase()) {
                        ".jpeg", ".jpg" -> "image/jpeg"
                        ".png" -> "image/png"
                        ".pdf" -> "application/pdf"
                        else -> "*/*"
                    }
                } else {
                    acceptType
                }
                // If no activity can handle the picker intent, the callback is answered with null
                // and cleared, and a toast tells the user.
                try {
                    startActivityForResult(
                        Intent.createChooser(i, "选择文件"), REQUEST_SELECT_FILE
                    )
                } catch (e: ActivityNotFoundException) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                    Toast.makeText(this@MainActivity, "未找到文件管理器", Toast.LENGTH_SHORT).show()
                }
                // Returning true tells the WebView that this code now owns filePathCallback and
                // will answer it.
                return true
            }
        }

        // WebView下载监听
        webview.setDownloadListener { url, _, _, _, _ ->
            // DownloadManager只能下载 http/https 地址
            if (!URLUtil.isNetworkUrl(url)) return@setDownloadListener
            // Only the URL is used. The file name is built by FileUtil from the current toolbar
            // title and the URL, and the saved file lands in the public Downloads folder.
            val request = DownloadManager.Request(Uri.parse(url))
            // 设置通知栏显示下载信息
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // 设置下载目录为默认的下载文件夹
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                FileUtil.getFileNameFromUrl(toolbar.title?.toString(), url)
            )

            // 获取DownloadManager关联对象
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // 开始下载
            downloadManager.enqueue(request)

            // 下载提示
            Toast.makeText(this@MainActivity, "开始下载", Toast.LENGTH_SHORT).show()
        }

        // WebView长按图片弹出菜单
        webview.setOnLongClickListener {
            // hitTestResult describes the element under the last touch. For IMAGE_TYPE, its extra
            // holds the image URL.
            val result = webview.hitTestResult
            if (result.type == WebView.HitTestResult.IMAGE_TYPE) {
                // When the image URL is null no sheet is shown, but the long press is still
                // consumed below.
                result.extra?.apply {
                    val bottomSheet = ImageOptionsBottomSheet.newInstance(
                        toolbar.title.toString(), this
                    )
                    bottomSheet.setOnClickActionListener(object :
                        ImageOptionsBottomSheet.OnClickActionListener {
                        override fun onClickSave(title: String?, imageUrl: String) {
                            FileUtil.startDownloadAndSave(this@MainActivity, title, imageUrl)
                        }

                        override fun onClickCopy(title: String?, imageUrl: String) {
                            FileUtil.copyToClipboard(this@MainActivity, imageUrl)
                        }
                    })
                    bottomSheet.show(supportFragmentManager, "ImageOptionsBottomSheet")
                }
                // Image long presses are consumed. Every other target returns false, so the
                // WebView's default long-press handling still runs.
                return@setOnLongClickListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == R.id.action_share) {
            // Shares the current page URL, or the first menu URL when no page has loaded yet, as
            // plain text under the activity title.
            ShareCompat.IntentBuilder(this).setType("text/plain").setChooserTitle(title)
                .setText(webview.url ?: MenuConfigLoader.getFirstMenuURL()).startChooser()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // 恢复WebView的处理
        webview.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Wake locks are reference-counted by default. The isHeld check stops repeated onStart
        // calls from stacking acquisitions that the single release in onDestroy would not undo.
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock?.acquire()
        }
    }

    override fun onDestroy() {
        // Teardown closes the progress database, releases the wake lock, destroys the WebView and
        // finally stops the background service started in onCreate.
        super.onDestroy()
        VideoProgressDB.close()
        wakeLock?.release()
        webview.destroy()
        // 停止服务
        val serviceIntent = Intent(this, WebViewPlayService::class.java)
        stopService(serviceIntent)
    }

    /**
     * 初始化侧滑菜单
     */
    private fun initSlideMenu() {
        // 左滑菜单动态创建并添加子菜单
        lifecycleScope.launch {
            // 下载远程菜单
            val menuItems = MenuConfigLoader.loadMenuFromUrl()
            // The list is stored before the drawer is rebuilt, so the item listener and
            // getFirstMenuURL read the new entries. The completion handler below loads the first
            // URL whether the coroutine finishes normally, fails or is cancelled.
            MenuConfigLoader.menuList = menuItems

            // 动态添加
            navView.menu.clear()
            // menu.add uses index as both item id and order, which is what the selection
            // listener's menuList[itemId] lookup depends on. The arrow view is inflated with
            // attachToRoot false so it is not added to navView itself.
            menuItems.forEachIndexed { index, menuItem ->
                val item = navView.menu.add(0, index, index, menuItem.title)
                item.setActionView(
                    layoutInflater.inflate(
                        R.layout.item_drawer_arrow_right, navView, false
                    )
                )
            }
        }.invokeOnCompletion {
            // 加载第一个菜单中的URL
            webview.loadUrl(MenuConfigLoader.getFirstMenuURL())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            // A result that arrives with no pending callback is dropped.
            if (uploadMessage == null) return

            var results: Array<Uri>? = null

            // 检查选择是否成功
            if (resultCode == RESULT_OK && data != null) {
                val clipData = data.clipData
                // When clipData is present, every item's uri is collected in order. Three picked
                // files give an array of three URIs.
                if (clipData != null) {
                    // 处理多选
                    val count = clipData.itemCount
                    val uriList = mutableListOf<Uri>()
                    for (i in 0 until count) {
                        uriList.add(clipData.getItemAt(i).uri)
                    }
                    results = uriList.toTypedArray()
                } else {
                    // 处理单选
                    val uri = data.dataString?.let { Uri.parse(it) }
                    // A single pick without clipData comes back through dataString, and is
                    // delivered only if it parses to a non-null Uri.
                    if (uri != null) {
                        results = arrayOf(uri)
                    }
                }
            }
            // 将结果传递回WebView
            uploadMessage?.onReceiveValue(results)
            // Clearing the field means the next file input starts fresh, and a later result cannot
            // answer this callback a second time.
            uploadMessage = null
        }
    }

    override fun
            onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only forwards to the superclass. This activity adds no permission handling of its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //支持-html5 video 视频播放进度
    inner class JSInterface {
        /**
         * Page scripts call this as Android.saveProgress(seconds). Bridge calls arrive off the
         * main thread, so the WebView is read inside runOnUiThread.
         */
        @JavascriptInterface
        fun saveProgress(seconds: Int) {
            // WebView 只能在主线程访问
            runOnUiThread {
                // Progress is keyed by the page URL current at save time, with seconds widened to
                // Long. If no URL is loaded, nothing is saved.
                val url: String = webview.url ?: return@runOnUiThread
                VideoProgressDB.saveProgress(url, seconds.toLong())
            }
        }
    }

}
