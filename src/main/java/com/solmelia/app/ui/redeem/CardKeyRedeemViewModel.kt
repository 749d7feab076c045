package com.solmelia.app.ui.redeem

private const val POLL_INTERVAL_MS = 5_000L
/**
 * 24 polls × 5 s gives 120 s.
 */
private const val POLL_MAX_TIMES = 24 // 2 分钟超时

/**
 * Matches the default ydNoticeCountdown in the UI state.
 */
private const val YD_NOTICE_COUNTDOWN_SEC = 8
