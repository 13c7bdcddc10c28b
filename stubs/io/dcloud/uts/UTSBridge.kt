// Stand-in for the host app runtime's JS bridge (see UTSObject.kt): the registry through which
// JS reaches native class instances by id.
package io.dcloud.uts

object UTSBridge {
    private val instances = HashMap<Int, Any>()
    private var nextId = 0

    /** Keeps the instance under a new id and returns the id. */
    @Synchronized
    fun registerJavaScriptClassInstance(instance: Any): Int {
        instances[++nextId] = instance
        return nextId
    }

    /** The JS side's part: the instance registered under id. */
    @Synchronized
    fun getJavaScriptClassInstance(id: Int): Any? = instances[id]
}
