/*
 * Calls the plug-in's page-facing functions the way a page would, with a real activity handed to
 * the runtime and two widgets placed, small and menu. It checks which widgets refresh, what gets
 * stored and what the callback answers. @Before writes new data for both widgets without
 * refreshing them, so each view keeps its bundled default until an update runs. WidgetHost.idle
 * delivers the queued update broadcasts before any view is read. answers collects every callback
 * result in order.
 */
package uts.sdk.modules.utsSeldanorWidget

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.seldanor.widget.WidgetHost
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.widget.MenuWidgetProvider
import com.seldanor.widget.widget.MessageSmallWidgetProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The plug-in's calls as a page makes them, with the runtime's Activity handed over. */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
    /**
     * Callback results in the order they arrive.
     */
    private val answers = mutableListOf<UtsSeldanorWidgetResult>()
    private val callback = object : UTSCallback() {
        // Fails if the callback gets a result of another type, or more than one argument.
        override fun invoke(vararg args: Any?): Any? = answers.add(args.single() as UtsSeldanorWidgetResult)
    }
    private var small = 0
    private var menu = 0

    @Before
    fun placeSmallAndMenuWidgets() {
        // Without name-only delivery, an update meant for one provider could reach the other, and
        // the tests that refresh one widget only would fail.
        WidgetHost.routeBroadcastsByName()
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        small = WidgetHost.place(MessageSmallWidgetProvider::class.java, R.layout.widget_message_small)
        menu = WidgetHost.place(MenuWidgetProvider::class.java, R.layout.widget_menu)
        // Placing shows the bundled defaults; this data shows only once a widget is refreshed.
        WidgetHost.writeData("menu", """{"data":{"searchPlaceholder":"搜剧目"}}""")
        WidgetHost.writeData("small", """{"data":{"nextPerformance":{"title":"雷雨"}}}""")
    }

    private fun text(widgetId: Int, viewId: Int) =
        WidgetHost.view(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    /**
     * Reads from the small widget alone, the one that shows the login box.
     */
    private fun visibility(viewId: Int) = WidgetHost.view(small).findViewById<View>(viewId)!!.visibility

    private fun options(name: String, jsonData: String) =
        WidgetDataOptionsJSONObject().apply { this.name = name; this.jsonData = jsonData }

    @Test
    fun updateWidgetDataWritesTheDataAndRefreshesOnlyTheNamedWidget() {
        // Writes new data for small and refreshes it; menu is not refreshed and keeps its bundled
        // placeholder.
        updateWidgetDataByJs(options("small", """{"data":{"nextPerformance":{"title":"茶馆"}}}"""), callback)
        WidgetHost.idle()
        assertEquals("茶馆", WidgetDataManager.readWidgetDataObject(WidgetHost.context, "small")!!
            .getJSONObject("nextPerformance").getString("title"))
        assertEquals("茶馆", text(small, R.id.tv_title))
        assertEquals("搜索演出、剧目、演员", text(menu, R.id.tv_search_hint))
        // One answer, code 0.
        assertEquals(listOf(0 to "success"), answers.map { it.code to it.msg })
    }

    @Test
    fun updateWidgetDataAnswersNotAddedForAnUnplacedOrUnknownWidgetAndWritesNothing() {
        // Both names answer code 1 with the same message, and no data is stored for either.
        updateWidgetDataByJs(options("week", """{"data":{}}"""), callback)
        updateWidgetDataByJs(options("weekly", """{"data":{}}"""), callback)
        assertEquals(listOf(1 to "widget not added", 1 to "widget not added"), answers.map { it.code to it.msg })
        assertFalse(WidgetDataManager.hasExternalData(WidgetHost.context, "week"))
        assertFalse(WidgetDataManager.hasExternalData(WidgetHost.context, "weekly"))
    }

    @Test
    fun updateAllWidgetsRefreshesEveryPlacedWidget() {
        // Both widgets refresh and show the data that @Before wrote.
        updateAllWidgetsByJs()
        WidgetHost.idle()
        assertEquals("雷雨", text(small, R.id.tv_title))
        assertEquals("搜剧目", text(menu, R.id.tv_search_hint))
    }

    @Test
    fun hybridUpdateWidgetRefreshesTheNamedWidgetOnly() {
        Hybrid.updateWidget("menu")
        WidgetHost.idle()
        assertEquals("搜剧目", text(menu, R.id.tv_search_hint))
        // small is not refreshed, so its title keeps the bundled '-'.
        assertEquals("-", text(small, R.id.tv_title))
    }

    @Test
    fun setLoginSwitchesTheWidgetsBetweenLoginButtonAndContent() {
        setLoginByJs(true)
        // The views are read only after an explicit refresh of all widgets. Hidden parts are
        // INVISIBLE rather than GONE.
        updateAllWidgetsByJs()
        WidgetHost.idle()
        assertEquals(View.INVISIBLE, visibility(R.id.fl_login))
        assertEquals(View.VISIBLE, visibility(R.id.ll_content))
        setLoginByJs(false)
        updateAllWidgetsByJs()
        WidgetHost.idle()
        assertEquals(View.VISIBLE, visibility(R.id.fl_login))
        assertEquals(View.INVISIBLE, visibility(R.id.ll_content))
    }

    @Test
    fun onOpenUrlLogsThatAndroidHasNoSupportAndNeverCallsBack() {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Captures whatever is printed. The finally block restores the real stdout even if the
        // call throws, so later tests print normally.
        System.setOut(PrintStream(printed, true, "UTF-8"))
        try {
            onOpenURLByJs(callback)
        } finally {
            System.setOut(stdout)
        }
        // The call's only effect is this one printed line.
        assertEquals("android不支持", printed.toString("UTF-8").trim())
        // No answer is ever sent to the callback.
        assertTrue(answers.isEmpty())
    }
}
