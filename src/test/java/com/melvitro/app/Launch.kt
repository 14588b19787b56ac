package com.melvitro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

// The app's start here: runs MainActivity under Robolectric, its host. Not part of the test run;
// `mvn test -Dtest=Launch` starts it (see README).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun run() {
        val activity = startMainActivity().get()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        for (i in 0 until menu.size()) println(menu.getItem(i).title)
        println(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        val root = activity.window.decorView
        // createBitmap fails on a zero width or height, so this relies on setup having laid out
        // the window.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, and target/ must already exist.
        File("target/launch.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/launch.png")
    }
}

// Builds MainActivity as Android would start it and waits until the drawer menu has loaded and the
// WebView has been given its first URL.
fun startMainActivity(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val webView = shadowOf(controller.get().findViewById<WebView>(R.id.webview))
    // Waits at most 20 seconds, then returns anyway, so lastLoadedUrl may still be null.
    val end = System.currentTimeMillis() + 20_000
    while (webView.lastLoadedUrl == null && System.currentTimeMillis() < end) {
        // idle runs the posted main-thread work; the sleep gives menu loading off the main thread
        // time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return controller
}
