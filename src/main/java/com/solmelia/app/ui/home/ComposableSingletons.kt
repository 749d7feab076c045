package com.solmelia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item that shows the home page header.
internal val homePageHeaderItem: @Composable LazyItemScope.() -> Unit = {
    HomePageHeader()
}
