package com.solmelia.app.ui.cloud

/** 自助维护操作类型。*/
enum class CloudSelfOperation { REBOOT, REBUILD }
