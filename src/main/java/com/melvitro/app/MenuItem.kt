package com.melvitro.app

// 菜单配置类
data class MenuItem(val title: String, val url: String)
