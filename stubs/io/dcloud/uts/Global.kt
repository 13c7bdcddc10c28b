// Stand-in for the host app runtime's JS globals and number rules (see UTSObject.kt).
package io.dcloud.uts

import org.json.JSONObject

/**
 * JS numbers are doubles: a result that is whole comes back as Int (or Long past Int's range),
 * anything else as Double, so 1 / 2 is 0.5 and 4 / 2 is 2.
 */
internal fun jsNumber(value: Double): Number = when {
    value % 1.0 != 0.0 || value == 0.0 && 1.0 / value < 0 -> value
    value >= Int.MIN_VALUE && value <= Int.MAX_VALUE -> value.toInt()
    Math.abs(value) <= 9007199254740992.0 -> value.toLong()
    else -> value
}

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())
operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())
operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** Number + String concatenates, printing a whole number without ".0". */
operator fun Number.plus(other: String): String = numberToString(this) + other

internal fun numberToString(value: Number): String =
    if (value is Double || value is Float) jsNumber(value.toDouble()).toString() else value.toString()

/** The UTF-16 code unit at index, or null past the end. */
fun String.charCodeAt(index: Number): Number? = getOrNull(index.toInt())?.code

/** JS RegExp; the flags that matter here are g (replace all) and i (ignore case). */
open class UTSRegExp(pattern: String, val flags: String) {
    val regex = Regex(pattern, if ('i' in flags) setOf(RegexOption.IGNORE_CASE) else emptySet())
}

/** String.prototype.replace with a RegExp: the first match, or every match with the g flag. */
fun String.replace(regExp: UTSRegExp, replacement: String): String {
    val javaReplacement = replacement.replace("\\", "\\\\")
    return if ('g' in regExp.flags) regExp.regex.replace(this, javaReplacement)
    else regExp.regex.replaceFirst(this, javaReplacement)
}

object JSON {
    /** JSON text of a value, handed on to org.json. */
    fun stringify(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
        is String -> JSONObject.quote(wrapped)
        is Number -> numberToString(wrapped)
        else -> wrapped.toString()
    }
}

object Date {
    /** Milliseconds since the epoch. */
    fun now(): Number = System.currentTimeMillis()
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
