/*
 * Holds a protocol document's title and body as plain strings.
 */
package com.solmelia.app.ui.auth

data class ProtocolContent(
    val title: String,
    val content: String,
)
