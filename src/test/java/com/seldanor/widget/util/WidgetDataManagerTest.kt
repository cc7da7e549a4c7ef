/*
 * Tests the stored state behind the widgets: per-name data, the login flag, the global dark flag
 * and the dark-mode rule. Data written for a name wins over the bundled default until it is
 * deleted. The two flags are stored apart from each other. isDarkMode is judged from model and
 * darkMode in a parsed object.
 */
package com.seldanor.widget.util

import com.alibaba.fastjson.JSON
import com.seldanor.widget.WidgetHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetDataManagerTest {
    private val context get() = WidgetHost.context

    /**
     * Reads the menu's current object, whether written or bundled. The !! fails if neither exists.
     */
    private fun placeholder() = WidgetDataManager.readWidgetDataObject(context, "menu")!!.getString("searchPlaceholder")

    @Test
    fun writtenDataWinsOverTheBundledDefaultUntilDeleted() {
        // Before any write, the bundled default still answers reads but does not count as external
        // data.
        assertFalse(WidgetDataManager.hasExternalData(context, "menu"))
        assertEquals("搜索演出、剧目、演员", placeholder())
        // The written payload is wrapped under data, and reads return the inner object.
        WidgetHost.writeData("menu", """{"data":{"searchPlaceholder":"搜剧目"}}""")
        assertTrue(WidgetDataManager.hasExternalData(context, "menu"))
        assertEquals("搜剧目", placeholder())
        // Deleting written data reports true and brings the bundled default back.
        assertTrue(WidgetDataHelper.deleteWidgetData(context, "menu"))
        assertFalse(WidgetDataManager.hasExternalData(context, "menu"))
        assertEquals("搜索演出、剧目、演员", placeholder())
    }

    @Test
    fun loginAndGlobalDarkKeepWhatWasSetApart() {
        assertFalse(WidgetDataManager.isLogin(context))
        assertFalse(WidgetDataManager.isGlobalDark(context))
        WidgetDataManager.setLogin(context, true)
        WidgetDataManager.setGlobalDark(context, true)
        assertTrue(WidgetDataManager.isLogin(context))
        assertTrue(WidgetDataManager.isGlobalDark(context))
        // Clearing login leaves the global dark flag set, so the two do not share storage.
        WidgetDataManager.setLogin(context, false)
        assertFalse(WidgetDataManager.isLogin(context))
        assertTrue(WidgetDataManager.isGlobalDark(context))
        WidgetDataManager.setGlobalDark(context, false)
        assertFalse(WidgetDataManager.isGlobalDark(context))
    }

    @Test
    fun darkModeIsOnForModelOneOrDarkModeOneOrTrue() {
        // null JSON is passed through as a null object, which isDarkMode treats as not dark.
        fun dark(json: String?) = WidgetDataManager.isDarkMode(context, json?.let { JSON.parseObject(it) })
        assertFalse(dark(null))
        assertFalse(dark("{}"))
        assertTrue(dark("""{"model":1}"""))
        assertTrue(dark("""{"darkMode":1}"""))
        assertTrue(dark("""{"darkMode":true}"""))
        // model other than 1, with darkMode false or 0, leaves dark mode off.
        assertFalse(dark("""{"model":0,"darkMode":false}"""))
        assertFalse(dark("""{"model":2,"darkMode":0}"""))
    }
}
