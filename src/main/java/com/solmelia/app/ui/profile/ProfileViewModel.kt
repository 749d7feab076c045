package com.solmelia.app.ui.profile

/**
 * Default hint text, written as Unicode escapes rather than literal characters.
 */
private const val DEFAULT_REALNAME_HINT = "\u8bf7\u5148\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\u540e\u518d\u4f7f\u7528\u76f8\u5173\u529f\u80fd\u3002"
