/*
 * Holds one ICE server entry; urls stays untyped and nullable.
 */
package com.solmelia.app.ui.remote

data class RemoteIceServer(
    val urls: Any?,
    val username: String? = null,
    val credential: String? = null,
)
