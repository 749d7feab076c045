/*
 * One ICE server entry, where urls is untyped so any JSON shape parses.
 */
package com.solmelia.app.data.remote.dto

data class CloudSelfIceServer(
    val urls: Any? = null,
    val username: String? = null,
    val credential: String? = null,
)
