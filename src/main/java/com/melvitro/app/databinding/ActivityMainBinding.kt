/*
 * Wraps the inflated activity_main layout. inflate finds the toolbar and the navigation view under
 * the DrawerLayout root, and that same root object is passed as both root and drawerLayout.
 */
package com.melvitro.app.databinding

import android.view.LayoutInflater
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.melvitro.app.R

// View binding of layout activity_main, as the build's view binding would generate it.
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val appBarMain: AppBarMainBinding,
    val drawerLayout: DrawerLayout,
    val navView: NavigationView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The layout is inflated with no parent and attachToRoot false, so nothing is attached
            // until the caller uses root.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            return ActivityMainBinding(
                root, AppBarMainBinding(root.findViewById(R.id.toolbar)), root, root.findViewById(R.id.nav_view)
            )
        }
    }
}
