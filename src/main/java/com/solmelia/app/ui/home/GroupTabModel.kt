/*
 * Pairs a numeric tab key with its display label, visible only inside this module.
 */
package com.solmelia.app.ui.home

internal data class GroupTabModel(val key: Int, val label: String)
