/*
 * Exception for failed API calls; isAuthError is true when either code is 401.
 */
package com.solmelia.app.data.remote

class ApiException(
    message: String,
    val code: Int = -1,
    val authCode: Int? = null
) : Exception(message) {
    val isAuthError: Boolean get() = authCode == 401 || code == 401
}
