/*
 * Checks that both WeChat callback activities are declared, exported and finish right after
 * starting. The pay activity must also leave a cancelled result. startAsWeChat resolves each class
 * from the manifest entry, so a wrong manifest name fails the test.
 */
package uni.UNI01692AE.wxapi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivityTest {
    /** Starts the Activity that the manifest declares under this name, as WeChat would. */
    private fun startAsWeChat(className: String): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent().setComponent(ComponentName(context.packageName, className))
        // getActivityInfo throws when the manifest declares no activity under this name.
        val info = context.packageManager.getActivityInfo(intent.component!!, 0)
        // Exported is needed because another app starts these activities.
        assertTrue(info.exported)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        // setup runs create, start and resume, so any finish called during startup is already
        // visible.
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    @Test
    fun signInAndPayCallbacksFinishAndPayAnswersUnpaid() {
        assertTrue(startAsWeChat("uni.UNI01692AE.wxapi.WXEntryActivity").isFinishing)
        val pay = startAsWeChat("uni.UNI01692AE.wxapi.WXPayEntryActivity")
        assertTrue(pay.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
    }
}
