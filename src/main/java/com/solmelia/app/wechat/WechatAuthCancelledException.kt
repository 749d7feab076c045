package com.solmelia.app.wechat

/** 微信登录被取消。 */
class WechatAuthCancelledException(message: String) : IllegalStateException(message)
