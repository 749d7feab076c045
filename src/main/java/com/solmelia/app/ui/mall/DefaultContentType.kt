/*
 * Supplies a content-type function that gives null for every item.
 */
package com.solmelia.app.ui.mall

private val DefaultContentType: (Any?) -> Any? = { null }
