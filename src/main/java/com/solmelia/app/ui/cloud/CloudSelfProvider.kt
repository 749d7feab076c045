package com.solmelia.app.ui.cloud

/** 自助维护所属提供商。*/
enum class CloudSelfProvider { YD, TY }
