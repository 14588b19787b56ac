/*
 * Starts MainActivity under Robolectric through startMainActivity and checks its behaviour from
 * outside. The areas covered are the drawer menu (served or default), the order of back presses,
 * sharing, the progress bar and title, full-screen video, file upload, saved video position, the
 * wake lock and service, downloads, and the long-press image sheet. A MockWebServer serves the
 * menu when a test points the menu.config.url system property at it. Views are read through
 * getters because activity is only assigned once start() has run.
 */
package com.melvitro.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.melvitro.app.db.VideoProgressDB
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    /**
     * These are getters rather than vals because activity is lateinit. Reading them before start()
     * throws.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webview)
    private val drawer get() = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    private val navView get() = activity.findViewById<NavigationView>(R.id.nav_view)

    @After
    fun tearDown() {
        // System properties last for the whole JVM. Without this, a later test would still read
        // this test's server URL.
        System.clearProperty("menu.config.url")
        server.shutdown()
    }

    private fun start() = startMainActivity().also { activity = it.get() }

    /**
     * Collects the drawer titles by menu position, so the order of the list is checked as well as
     * its content.
     */
    private fun titles() = (0 until navView.menu.size()).map { navView.menu.getItem(it).title.toString() }

    // DrawerLayout's slide only moves on while the window is drawn.
    private fun drawFrames() {
        // createBitmap rejects a zero width or height, so the drawer must already have been laid
        // out.
        val frame = Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888)
        // Fifty draws with 20 ms of idle time after each advance the main looper by one second in
        // total.
        repeat(50) {
            activity.window.decorView.draw(Canvas(frame))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun startsWithDefaultMenuWhenPortalIsUnreachable() {
        start()
        // With no property set, the three default titles appear and the WebView loads HOME_URL.
        // The activity also starts WebViewPlayService.
        assertEquals(listOf("首页", "搜索", "关于我们"), titles())
        assertEquals(MenuConfigLoader.HOME_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(WebViewPlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun drawerShowsServedMenuAndChoosingAnItemLoadsItsUrl() {
        server.enqueue(MockResponse().setBody("""[{"title":"A","url":"http://a/"},{"title":"B","url":"http://b/"}]"""))
        System.setProperty("menu.config.url", server.url("/up/menu.json").toString())
        start()
        assertEquals(listOf("A", "B"), titles())
        assertEquals("http://a/", shadowOf(webView).lastLoadedUrl)
        drawer.openDrawer(GravityCompat.START, false)
        // The test expects id 1 to choose "B", which means item ids follow list position: A is 0
        // and B is 1.
        navView.menu.performIdentifierAction(1, 0)
        // The drawer closes with an animation after the choice, so frames are drawn before
        // isDrawerOpen is checked.
        drawFrames()
        assertEquals("http://b/", shadowOf(webView).lastLoadedUrl)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun backClosesDrawerThenGoesBackThenFinishes() {
        start()
        drawer.openDrawer(GravityCompat.START, false)
        shadowOf(webView).setCanGoBack(true)
        // The first press only closes the open drawer, and goBack is not called even though
        // canGoBack is true.
        activity.onBackPressedDispatcher.onBackPressed()
        drawFrames()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(0, shadowOf(webView).goBackInvocations)
        // With the drawer closed and canGoBack true, the press calls goBack exactly once.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        // When the WebView can no longer go back, the press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareSendsCurrentUrl() {
        start()
        val share = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_share)
        assertTrue(activity.onOptionsItemSelected(share))
        // The share arrives wrapped in an ACTION_CHOOSER intent. The inner intent in EXTRA_INTENT
        // is text/plain and carries the current URL, which is HOME_URL right after start.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", sent.type)
        assertEquals(MenuConfigLoader.HOME_URL, sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun progressBarFollowsPageLoadAndTitleGoesToToolbar() {
        start()
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        val chrome = shadowOf(webView).webChromeClient
        // Progress below 100 shows the bar at that value. At 100 the bar is hidden.
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        chrome.onProgressChanged(webView, 40)
        // onPageFinished hides the bar and resets its progress to 0, even when the last reported
        // progress was 40.
        shadowOf(webView).webViewClient.onPageFinished(webView, MenuConfigLoader.HOME_URL)
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(0, progressBar.progress)
        chrome.onReceivedTitle(webView, "页面")
        assertEquals("页面", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun fullScreenVideoCoversWindowUntilHidden() {
        start()
        val video = View(activity)
        val chrome = shadowOf(webView).webChromeClient
        // The video view is placed inside a container that is added to the decor view, and it
        // keeps the screen on. Hiding removes the container and clears keepScreenOn.
        chrome.onShowCustomView(video, null)
        assertEquals(activity.window.decorView, (video.parent as View).parent)
        assertTrue(video.keepScreenOn)
        chrome.onHideCustomView()
        assertNull((video.parent as View).parent)
        assertFalse(video.keepScreenOn)
    }

    /**
     * Minimal file chooser parameters that only supply the given accept types. With no arguments,
     * the accept list is empty.
     */
    private class Params(private vararg val types: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    // Opens the chooser for the accept types, answers it and returns what the page's callback got.
    private fun chooseFiles(params: Params, expectedType: String, resultCode: Int, data: Intent?): Array<Uri>? {
        // got starts as an empty array, not null, so a null result proves the callback was called
        // with null.
        var got: Array<Uri>? = arrayOf()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { got = it }, params)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The request is a chooser whose inner intent carries the MIME type derived from the
        // accept types.
        assertEquals(expectedType, started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Feeds the result code and data back to the activity, as if the user had answered the
        // chooser.
        shadowOf(activity).receiveResult(started, resultCode, data)
        return got
    }

    @Test
    fun fileUploadReturnsChosenFilesToPage() {
        start()
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // ".pdf" becomes "application/pdf", and a single pick in data returns that one Uri.
        assertEquals(listOf(one), chooseFiles(Params(".pdf"), "application/pdf", Activity.RESULT_OK, Intent().setData(one))!!.toList())
        val several = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        assertEquals(listOf(one, two), chooseFiles(Params(), "*/*", Activity.RESULT_OK, several)!!.toList())
        // A cancelled chooser passes null to the page.
        assertNull(chooseFiles(Params("image/*"), "image/*", Activity.RESULT_CANCELED, null))
    }

    @Test
    fun fileUploadWithoutFileManagerGivesNull() {
        start()
        // With checkActivities on, starting an activity that nothing resolves fails. The activity
        // must then pass null to the page and show a toast.
        shadowOf(app).checkActivities(true)
        var got: Array<Uri>? = arrayOf()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { got = it }, Params())
        assertNull(got)
        assertEquals("未找到文件管理器", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageSavesVideoPositionForCurrentUrl() {
        start()
        // The page calls this object under the JavaScript name "Android". saveProgress stores the
        // position keyed by the currently loaded URL.
        val page = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JSInterface
        page.saveProgress(42)
        assertEquals(42L, VideoProgressDB.getProgress(MenuConfigLoader.HOME_URL))
        // A URL that was never saved reads as 0.
        assertEquals(0L, VideoProgressDB.getProgress("https://never.saved/"))
        // A second save for the same URL replaces the first value, 42 becoming 7.
        page.saveProgress(7)
        assertEquals(7L, VideoProgressDB.getProgress(MenuConfigLoader.HOME_URL))
        // After close, saving 9 must still be read back, so the database has to be usable again
        // after closing.
        VideoProgressDB.close()
        page.saveProgress(9)
        assertEquals(9L, VideoProgressDB.getProgress(MenuConfigLoader.HOME_URL))
    }

    @Test
    fun holdsWakeLockWhileStartedAndStopsServiceWhenDestroyed() {
        val controller = start()
        // The most recent wake lock is the one the activity took during start. Pause, stop and
        // destroy release it and stop the service.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        controller.pause().stop().destroy()
        assertFalse(wakeLock.isHeld)
        assertEquals(WebViewPlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    /**
     * Always reads request 0, so each test can rely on at most one queued download.
     */
    private fun firstDownload() = shadowOf(downloads.getRequest(0))

    @Test
    fun pageDownloadIsEnqueuedUnderItsFileName() {
        start()
        // The file name is the last path segment without the query, so "song.mp3?x=1" is saved as
        // "song.mp3".
        shadowOf(webView).downloadListener.onDownloadStart("https://cdn.example/a/song.mp3?x=1", "", "", "audio/mpeg", 1)
        val request = firstDownload()
        assertEquals("https://cdn.example/a/song.mp3?x=1", request.uri.toString())
        assertEquals("song.mp3", request.destination.lastPathSegment)
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast())
        // A blob: URL is not an http(s) URL, so nothing new is queued and the count stays at 1.
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://media-portal.example/1", "", "", "audio/mpeg", 1)
        assertEquals(1, downloads.requestCount)
    }

    private fun longPress(type: Int, extra: String): Boolean {
        // Sets what the press lands on, calls the long-click listener directly, then idles the
        // looper so that showing the sheet completes.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        val handled = shadowOf(webView).onLongClickListener.onLongClick(webView)
        shadowOf(Looper.getMainLooper()).idle()
        return handled
    }

    /**
     * Looks up the sheet by its fragment tag. The result is null when it is not shown or has been
     * dismissed.
     */
    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("ImageOptionsBottomSheet") as ImageOptionsBottomSheet?

    @Test
    fun longPressOnImageOffersSaveAndCopy() {
        start()
        val image = "https://cdn.example/p/cat.png"
        assertTrue(longPress(WebView.HitTestResult.IMAGE_TYPE, image))
        sheet()!!.requireView().findViewById<View>(R.id.action_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(sheet())
        val request = firstDownload()
        assertEquals(image, request.uri.toString())
        // The image goes into the public Pictures directory under the URL's last segment, cat.png.
        assertTrue(request.destination.path!!.endsWith("Pictures/cat.png"))
        assertTrue(longPress(WebView.HitTestResult.IMAGE_TYPE, image))
        sheet()!!.requireView().findViewById<View>(R.id.action_copy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(sheet())
        assertEquals(image, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A data: image still opens the sheet, but save queues nothing because only network URLs
        // are downloaded.
        assertTrue(longPress(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="))
        sheet()!!.requireView().findViewById<View>(R.id.action_save).performClick()
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun longPressOnOtherContentOpensNothing() {
        start()
        // A link hit returns false, meaning not handled, and shows no sheet.
        assertFalse(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://cdn.example/page"))
        assertNull(sheet())
    }
}
