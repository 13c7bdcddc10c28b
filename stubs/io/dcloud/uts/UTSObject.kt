// Stand-in for the host app runtime's io.dcloud.uts types that the modules are compiled against;
// no registry serves that runtime. Only the members the modules use.
package io.dcloud.uts

/** Base of every UTS `type`: plain objects with open vars. */
open class UTSObject

/** A JSON object handed in from JS; the modules subclass it with typed fields. */
open class UTSJSONObject : UTSObject()

/** Marks a field that JSON conversion must never leave null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** An enum whose Int value crosses the bridge. */
interface UTSEnumInt {
    val value: Int
}

/**
 * A JS function handed to native code. fnJS caches the native wrapper made for it, so one JS
 * function maps to one native function.
 */
open class UTSCallback(private val fn: (Array<out Any?>) -> Any? = {}) {
    var fnJS: Any? = null

    open fun invoke(vararg args: Any?): Any? = fn(args)
}
