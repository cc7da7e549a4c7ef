/*
 * Checks the week and month calendar widgets under Robolectric. Each test places a widget through
 * WidgetHost, writes its JSON, triggers an update and reads the inflated views. The tests cover
 * the login and join prompts, and the light or dark background chosen from model and
 * backgroundUrl. They also cover day cells laid out Monday first, poster thumbnails with their
 * count badge, and fallback colours for unusable colour strings. Tests that load pictures wait on
 * the main looper with awaitMain until the bitmaps arrive. Expected dates come from today's
 * Calendar.
 */
package com.seldanor.widget

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.seldanor.widget.util.WidgetDataHelper
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.widget.MonthCalendarWidgetProvider
import com.seldanor.widget.widget.WeekCalendarWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.utsSeldanorWidget.R
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarWidgetsTest {
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.visibility(id: Int) = findViewById<View>(id)!!.visibility
    /**
     * Resource id the ImageView's drawable was created from, as recorded by Robolectric's shadow.
     */
    private fun View.resourceOf(id: Int) = shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId
    /**
     * Centre pixel of an ImageView's bitmap, or null when its drawable is not a BitmapDrawable;
     * the waits below rely on that null.
     */
    private fun View.pixel(id: Int) = (findViewById<ImageView>(id)!!.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
    /**
     * JSON fields for the day; Calendar.MONTH is zero-based, so its 0 is written as "month":1.
     */
    private fun Calendar.key() = "\"year\":${get(Calendar.YEAR)},\"month\":${get(Calendar.MONTH) + 1},\"day\":${get(Calendar.DAY_OF_MONTH)}"

    /** Monday..Sunday of the current week, found by walking back from today. */
    private fun currentWeek(): List<Calendar> {
        val monday = Calendar.getInstance()
        // E.g. on a Wednesday this steps back twice; on a Monday not at all.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DATE, -1)
        // Clones, so each of the seven entries is its own Calendar, with Monday at index 0.
        return (0..6).map { i -> (monday.clone() as Calendar).apply { add(Calendar.DATE, i) } }
    }

    /**
     * The week grid's direct children, one per day.
     */
    private fun weekCells(id: Int) = WidgetHost.view(id).findViewById<ViewGroup>(R.id.week_container)!!.children()

    @Test
    fun weekLoggedOutShowsLoginOnLightBackgroundAndNoPosters() {
        WidgetHost.routeBroadcastsByName()
        val id = WidgetHost.place(WeekCalendarWidgetProvider::class.java, R.layout.widget_week_calendar)
        // Today's entry carries a poster, so the hidden posters asserted below come from the
        // logged-out state rather than from missing data.
        WidgetHost.writeData("week", """{"data":{"weekDates":[{${Calendar.getInstance().key()},"posters":["http://127.0.0.1:9/p.png"]}]}}""")
        WidgetHost.update(WeekCalendarWidgetProvider::class.java)
        val view = WidgetHost.view(id)
        assertEquals(View.VISIBLE, view.visibility(R.id.fl_login))
        assertEquals(R.mipmap.mine_bg, view.resourceOf(R.id.ll_widget))
        assertEquals(R.mipmap.icon_logo_light, view.resourceOf(R.id.logo))
        assertEquals(7, weekCells(id).size)
        weekCells(id).forEach { assertEquals(View.GONE, it.visibility(R.id.day_poster_container)) }
    }

    @Test
    fun weekLoggedInShowsMondayToSundayWithLoadedPostersOnDarkPicture() = PictureServer().use { server ->
        WidgetHost.routeBroadcastsByName()
        WidgetDataManager.setLogin(WidgetHost.context, true)
        val id = WidgetHost.place(WeekCalendarWidgetProvider::class.java, R.layout.widget_week_calendar)
        val week = currentWeek()
        val red = server.png("/red.png", 6, 9, Color.RED)
        val green = server.png("/green.png", 6, 9, Color.GREEN)
        // model 1 with a blue background picture; the asserts expect the dark logo and white text
        // that go with it. Monday gets one bare-string poster and one {url,width,height} poster.
        WidgetHost.writeData("week", """{"data":{"model":1,"backgroundUrl":"${server.png("/bg.png", 8, 8, Color.BLUE)}",
            "weekDates":[{${week[0].key()},"posters":["$red",{"url":"$green","width":6,"height":9}]}]}}""")
        WidgetHost.update(WeekCalendarWidgetProvider::class.java)
        // Waits for the background and both of Monday's thumbnails, which arrive asynchronously
        // from the server.
        WidgetHost.awaitMain { WidgetHost.view(id).pixel(R.id.ll_widget) != null && weekCells(id)[0].let { it.pixel(R.id.img1) != null && it.pixel(R.id.img2) != null } }

        val view = WidgetHost.view(id)
        // INVISIBLE rather than GONE: the overlay is hidden but keeps its space in the layout.
        assertEquals(View.INVISIBLE, view.visibility(R.id.fl_login))
        assertEquals(R.mipmap.icon_logo_dark, view.resourceOf(R.id.logo))
        assertEquals(Color.WHITE, view.findViewById<TextView>(R.id.tv_month)!!.currentTextColor)
        assertEquals(Color.BLUE, view.pixel(R.id.ll_widget))
        val cells = weekCells(id)
        assertEquals(week.map { it.get(Calendar.DAY_OF_MONTH).toString() }, cells.map { it.text(R.id.day_text) })
        // Today is always in the current week, so this index is never -1.
        val today = week.indexOfFirst { it.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) }
        // Only today's cell uses the today background; every other cell uses the normal cell
        // background with the asserted fill in day_cell_bg.
        cells.forEachIndexed { i, cell ->
            if (i == today) assertEquals(R.drawable.bg_day_today, shadowOf(cell.background).createdFromResId)
            else {
                assertEquals(R.drawable.bg_day_cell, shadowOf(cell.background).createdFromResId)
                assertEquals(0x0D000000, (cell.findViewById<View>(R.id.day_cell_bg)!!.background as ColorDrawable).color)
            }
            // Only Monday has data, so only its poster container shows.
            assertEquals(if (i == 0) View.VISIBLE else View.GONE, cell.visibility(R.id.day_poster_container))
        }
        // The badge shows the number of posters, here 2.
        assertEquals("2", cells[0].text(R.id.img_count))
        assertEquals(View.VISIBLE, cells[0].visibility(R.id.img_count))
        // The first poster fills img1 and the second img2, in data order.
        assertEquals(Color.RED, cells[0].pixel(R.id.img1))
        assertEquals(Color.GREEN, cells[0].pixel(R.id.img2))
    }

    @Test
    fun nullOrUnreadableColoursFallBackToTheDefaultsInWeekAndMonth() {
        WidgetHost.routeBroadcastsByName()
        val week = WidgetHost.place(WeekCalendarWidgetProvider::class.java, R.layout.widget_week_calendar)
        val month = WidgetHost.place(MonthCalendarWidgetProvider::class.java, R.layout.widget_month_calendar)
        // Every colour is unusable: null, an empty string, a word, a two-digit hex, and the
        // three-digit #FFF, which Color.parseColor does not accept.
        val colours = """{"data":{"yearIconColor":null,"weekColor":"#FFF","dateBgColor":"","bgLineColor":"reddish","dateTextColor":"#12"}}"""
        // Written straight to each name's data file, the same JSON for both widgets.
        listOf("week", "month").forEach { File(WidgetDataHelper.getExternalDataFilePath(WidgetHost.context, it)!!).writeText(colours) }
        WidgetHost.update(WeekCalendarWidgetProvider::class.java)
        WidgetHost.update(MonthCalendarWidgetProvider::class.java)
        // The expected fallback colour for the title texts.
        val primary = WidgetHost.context.getColor(R.color.seldanor_text_primary)
        for (id in listOf(week, month)) {
            val view = WidgetHost.view(id)
            assertEquals(listOf(primary, primary), listOf(R.id.tv_month, R.id.tv_week_1).map { view.findViewById<TextView>(it)!!.currentTextColor })
        }
        // Day numbers fall back to the grey asserted here, in both grids.
        assertEquals(0xFF999999.toInt(), weekCells(week)[0].findViewById<TextView>(R.id.day_text)!!.currentTextColor)
        // Takes the first visible day text, since the cells before the month's 1st are blank.
        assertEquals(0xFF999999.toInt(), monthRows(month).flatten().first { it.visibility(R.id.day_text) == View.VISIBLE }.findViewById<TextView>(R.id.day_text)!!.currentTextColor)
    }

    /**
     * Rows of the month grid, each as its list of day cells.
     */
    private fun monthRows(id: Int) = WidgetHost.view(id).findViewById<ViewGroup>(R.id.calendar_grid)!!.children().map { (it as ViewGroup).children() }

    @Test
    fun monthAsksMembersToJoinAndGuestsToLogInOnLightBackground() {
        WidgetHost.routeBroadcastsByName()
        WidgetDataManager.setLogin(WidgetHost.context, true)
        val id = WidgetHost.place(MonthCalendarWidgetProvider::class.java, R.layout.widget_month_calendar)
        // Today's entry with a poster, reused in both states below.
        val today = """{${Calendar.getInstance().key()},"posters":["http://127.0.0.1:9/p.png"]}"""
        WidgetHost.writeData("month", """{"data":{"isVip":false,"performanceDates":[$today]}}""")
        WidgetHost.update(MonthCalendarWidgetProvider::class.java)
        // Logged in but not a member: the overlay asks to join, and no posters show even though
        // today has one.
        assertEquals("开通会员", WidgetHost.view(id).text(R.id.tv_login))
        assertEquals(View.VISIBLE, WidgetHost.view(id).visibility(R.id.fl_login))
        monthRows(id).flatten().forEach { assertEquals(View.GONE, it.visibility(R.id.day_poster_container)) }

        // Logged out with isVip true: the login prompt wins, while the background still switches
        // to the VIP picture.
        WidgetDataManager.setLogin(WidgetHost.context, false)
        WidgetHost.writeData("month", """{"data":{"isVip":true,"performanceDates":[$today]}}""")
        WidgetHost.update(MonthCalendarWidgetProvider::class.java)
        val view = WidgetHost.view(id)
        assertEquals("登录/注册", view.text(R.id.tv_login))
        assertEquals(View.VISIBLE, view.visibility(R.id.fl_login))
        assertEquals(R.mipmap.month_vip_bg, view.resourceOf(R.id.ll_widget))
        assertEquals(R.mipmap.icon_logo_light, view.resourceOf(R.id.logo))
        monthRows(id).flatten().forEach {
            assertEquals(View.GONE, it.visibility(R.id.day_poster_container))
            // Visible day texts keep the fallback grey, since no colours are set.
            if (it.visibility(R.id.day_text) == View.VISIBLE) assertEquals(0xFF999999.toInt(), it.findViewById<TextView>(R.id.day_text)!!.currentTextColor)
        }
    }

    @Test
    fun monthShowsVipPostersInMondayRowsOnDarkPicture() = PictureServer().use { server ->
        WidgetHost.routeBroadcastsByName()
        WidgetDataManager.setLogin(WidgetHost.context, true)
        val id = WidgetHost.place(MonthCalendarWidgetProvider::class.java, R.layout.widget_month_calendar)
        val first = Calendar.getInstance().apply { set(Calendar.DATE, 1) }
        val days = first.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Steps back from the 1st until a Monday; the number of steps is the 1st's column, e.g. 2
        // when the 1st is a Wednesday.
        val offset = generateSequence(first.clone() as Calendar) { (it.clone() as Calendar).apply { add(Calendar.DATE, -1) } }
            .indexOfFirst { it.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY }
        WidgetHost.writeData("month", """{"data":{"isVip":true,"model":1,"backgroundUrl":"${server.png("/bg.png", 8, 8, Color.BLUE)}",
            "performanceDates":[{${first.key()},"posters":["${server.png("/red.png", 6, 9, Color.RED)}"]}]}}""")
        WidgetHost.update(MonthCalendarWidgetProvider::class.java)
        // Waits for the background and for the 1st's thumbnail at row 0, column offset.
        WidgetHost.awaitMain { WidgetHost.view(id).pixel(R.id.ll_widget) != null && monthRows(id)[0][offset].pixel(R.id.img1) != null }

        val view = WidgetHost.view(id)
        assertEquals(View.INVISIBLE, view.visibility(R.id.fl_login))
        assertEquals(R.mipmap.icon_logo_dark, view.resourceOf(R.id.logo))
        assertEquals(Color.BLUE, view.pixel(R.id.ll_widget))
        val rows = monthRows(id)
        // E.g. offset 2 and 31 days fill 33 cells, which takes 5 rows of 7.
        assertEquals(Math.ceil((offset + days) / 7.0).toInt(), rows.size)
        rows.forEach { assertEquals(7, it.size) }
        // Cell i holds day i - offset + 1. Cells before the 1st or after the last day are blank
        // and hidden, and only the 1st shows a poster.
        rows.flatten().forEachIndexed { i, cell ->
            val day = i - offset + 1
            assertEquals(if (day in 1..days) day.toString() else "", cell.text(R.id.day_text))
            assertEquals(if (day in 1..days) View.VISIBLE else View.GONE, cell.visibility(R.id.day_text))
            assertEquals(if (day == 1) View.VISIBLE else View.GONE, cell.visibility(R.id.day_poster_container))
            // The today background is checked on today's cell only.
            if (day == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) assertEquals(R.drawable.bg_day_today, shadowOf(cell.background).createdFromResId)
        }
        val firstCell = rows[0][offset]
        // With one poster the badge is INVISIBLE rather than showing 1.
        assertEquals(View.INVISIBLE, firstCell.visibility(R.id.img_count))
        assertEquals(Color.RED, firstCell.pixel(R.id.img1))
    }
}
