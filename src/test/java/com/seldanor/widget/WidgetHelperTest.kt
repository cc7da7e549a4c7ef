/*
 * Checks that tapping the theatre button on a placed, updated menu widget starts a view intent for
 * a fixed deep link, limited to this app's package. The order matters: the provider is
 * re-registered for name-only delivery, then placed and sent an update so its view is built, and
 * the looper is idled after the click so any work the click queues runs before the started
 * activity is read.
 */
package com.seldanor.widget

import android.content.Intent
import com.seldanor.widget.widget.MenuWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.utsSeldanorWidget.R

@RunWith(RobolectricTestRunner::class)
class WidgetHelperTest {
    @Test
    fun tapOnMenuTheatreOpensItsLink() {
        WidgetHost.routeBroadcastsByName()
        val id = WidgetHost.place(MenuWidgetProvider::class.java, R.layout.widget_menu)
        WidgetHost.update(MenuWidgetProvider::class.java)
        // The !! fails the test at once if the rendered menu view has no theatre button.
        WidgetHost.view(id).findViewById<android.view.View>(R.id.btn_theater)!!.performClick()
        WidgetHost.idle()
        val started = shadowOf(WidgetHost.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("seldanor://widget/view_field?ableChangeTheatre=1", started.dataString)
        assertEquals(WidgetHost.context.packageName, started.`package`)
    }
}
