package com.melvitro.app.databinding

import androidx.appcompat.widget.Toolbar

// View binding of layout app_bar_main, included in activity_main.
class AppBarMainBinding(val toolbar: Toolbar)
