// Stand-in for the host app runtime's Android side (see UTSObject.kt). The host hands it its
// activity; everything else is answered from that activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    private var activity: Activity? = null

    /** The host's part: hands over the activity the modules run in (null takes it back). */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext

    fun getAppCachePath(): String? = getAppContext()?.cacheDir?.absolutePath

    /** Only "main" is served: it posts to the main Looper. */
    fun getDispatcher(name: String): Dispatcher = Dispatcher(Looper.getMainLooper())

    class Dispatcher(looper: Looper) {
        private val handler = Handler(looper)

        fun async(action: (Any?) -> Unit, param: Any?) {
            handler.post { action(param) }
        }
    }

    /**
     * Answers from what the activity has been granted: all granted gives success(true, granted);
     * otherwise fail(false, denied).
     */
    fun requestSystemPermission(
        context: Activity,
        requestPermission: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        val denied = UTSArray(requestPermission.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        })
        if (denied.isEmpty()) success(true, requestPermission) else fail(false, denied)
    }
}
