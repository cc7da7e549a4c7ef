/*
 * Appends query parameters to a URI string, for example URI_DETAIL plus mapOf("id" to 5) gives
 * ".../detail?id=5".
 */
@file:JvmName("WidgetConstantsKt")

package com.seldanor.widget.util

fun String.appendQueryParams(params: Map<String, Any>): String {

    // An empty receiver is returned unchanged, even when params are given.
    if (isEmpty()) return this

    // Keys and values are inserted as their toString text. An empty map still appends a bare "?"
    // or "&".
    val queryString = params.entries.joinToString("&") { (k, v) -> "$k=$v" }

    return if (this.contains("?")) {
        "$this&$queryString"
    } else {
        "$this?$queryString"
    }
}

@JvmName("appendQueryParamsTo")
fun appendQueryParams(uri: String, params: Map<String, Any>): String = uri.appendQueryParams(params)
