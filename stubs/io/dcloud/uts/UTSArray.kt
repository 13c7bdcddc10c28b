// Stand-in for the host app runtime's JS Array and Map (see UTSObject.kt).
package io.dcloud.uts

/** JS Array: a growable list with push, length and includes. */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(elements: Collection<E>) : super(elements)

    val length: Int
        get() = size

    fun push(vararg items: E): Int {
        addAll(items)
        return size
    }

    fun includes(item: E): Boolean = any { sameValueZero(it, item) }
}

/** Array literal: _uA(a, b, c) is [a, b, c]. */
fun <E> _uA(vararg elements: E): UTSArray<E> = UTSArray(elements.asList())

/** JS Map: built from [key, value] pairs, keys compared as JS does (1 and 1.0 are one key). */
open class Map<K, V>(entries: UTSArray<out UTSArray<*>> = UTSArray()) {
    private val entries = LinkedHashMap<Any?, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (pair in entries) this.entries[keyOf(pair[0])] = pair[1] as V
    }

    fun get(key: K): V? = entries[keyOf(key)]

    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key
}

internal fun sameValueZero(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
