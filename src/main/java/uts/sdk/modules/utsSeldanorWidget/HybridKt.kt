/*
 * Adds a toJSON extension that wraps any Map in a UTSJSONObject.
 */
@file:JvmName("HybridKt")

package uts.sdk.modules.utsSeldanorWidget

import io.dcloud.uts.UTSJSONObject

fun <K, V> Map<K, V>.toJSON(): UTSJSONObject {
    return UTSJSONObject(this)
}
