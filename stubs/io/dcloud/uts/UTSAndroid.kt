// Stand-in for the uni-app runtime's UTSAndroid (io.dcloud.uts), which loads this plug-in and is
// served by no registry here. It holds the Activity that the host hands over and passes activity
// results on to the listeners that the plug-in registers, as the runtime does.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent

object UTSAndroid {
    private var uniActivity: Activity? = null
    private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }

    fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        activityResultListeners.remove(callback)
    }

    /** Host side: the Activity that the runtime runs the app's pages in. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    /** Host side: an activity result that the runtime's Activity received. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
}
