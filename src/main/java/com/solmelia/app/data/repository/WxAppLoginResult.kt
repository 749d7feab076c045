/*
 * Outcome of an app login: Success carries the login data, NeedBind a message and possibly data.
 */
package com.solmelia.app.data.repository

import com.solmelia.app.data.remote.dto.WxAppLoginData

sealed interface WxAppLoginResult {
    data class Success(val data: WxAppLoginData) : WxAppLoginResult
    /** 该微信未绑定任何账号，需先绑定。 */
    data class NeedBind(val message: String, val data: WxAppLoginData?) : WxAppLoginResult
}
