/*
 * Moshi qualifier selecting LenientAdapters' lenient String reading; runtime retention lets Moshi
 * find it.
 */
package com.solmelia.app.data.remote

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class LenientString
