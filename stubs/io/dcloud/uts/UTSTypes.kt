// Stand-in for the uni-app runtime's UTS types (io.dcloud.uts), served by no registry here: the
// members that the plug-in's generated code calls, doing the plain work that their names say.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject() : LinkedHashMap<String, Any?>() {
    constructor(map: kotlin.collections.Map<*, *>) : this() {
        map.forEach { (key, value) -> put(key.toString(), value) }
    }
}

abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A JS Map: built from [key, value] pairs. */
class Map<K, V>(entries: Iterable<*>? = null) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { entry ->
            val pair = entry as List<*>
            put(pair[0] as K, pair[1] as V)
        }
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

object console {
    fun log(vararg messages: Any?) {
        println(messages.joinToString(" "))
    }
}
