/*
 * A Runnable built from a JavaScript callback, reusing the callback's cached fnJS wrapper when one
 * is present.
 */
package uts.sdk.modules.limeStreamAudio

import io.dcloud.uts.UTSCallback

open class MyRunnableByJs(cb:UTSCallback) : MyRunnable((cb.fnJS ?:run {
	cb.fnJS = fun() {
		cb.invoke();
	};
	cb.fnJS;
}) as () -> Unit) {
	open fun runByJs(){
		this.run();
	}
}
