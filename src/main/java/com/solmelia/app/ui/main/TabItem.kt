package com.solmelia.app.ui.main

private data class TabItem(
    val label: String,
    val selectedIcon: Int,
    val unselectedIcon: Int,
)
