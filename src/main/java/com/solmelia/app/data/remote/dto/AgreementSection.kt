/*
 * Plain title and content pair, both nullable and defaulting to null.
 */
package com.solmelia.app.data.remote.dto

data class AgreementSection(val title: String? = null, val content: String? = null)
