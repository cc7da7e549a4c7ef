/*
 * Renders each home-screen widget under Robolectric with native graphics, then checks its texts,
 * visibilities, pictures and laid-out sizes for given JSON data and login state. Every test goes
 * through render. It places a provider once per test instance, sets the login flag, writes the
 * data wrapped under a data key, sends the update broadcast and returns the view. Later renders of
 * the same name reuse the placed widget, so one test can follow a widget through several data
 * changes. The small View extensions read texts, whether views are visible, and whether an
 * ImageView shows a given bundled bitmap.
 */
package com.seldanor.widget

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.widget.MenuWidgetProvider
import com.seldanor.widget.widget.MessageMediumWidgetProvider
import com.seldanor.widget.widget.MessageSmallWidgetProvider
import com.seldanor.widget.widget.PosterWidgetProvider
import com.seldanor.widget.widget.TicketReleaseWidgetProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.utsSeldanorWidget.R

/**
 * Native graphics mode makes the bitmaps real, so shows can compare pixels and the layout test can
 * measure real text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    /**
     * Each widget name maps to its provider class and the layout it is placed with. The same name
     * is the key that writeData stores the widget's data under.
     */
    private val providers = mapOf(
        "menu" to (MenuWidgetProvider::class.java to R.layout.widget_menu),
        "small" to (MessageSmallWidgetProvider::class.java to R.layout.widget_message_small),
        "medium" to (MessageMediumWidgetProvider::class.java to R.layout.widget_message_medium),
        "poster" to (PosterWidgetProvider::class.java to R.layout.widget_poster),
        "ticket_release" to (TicketReleaseWidgetProvider::class.java to R.layout.widget_ticket_release))
    /**
     * Widget ids by name, filled on first render. A new test instance starts with this map empty,
     * so each test places its own widgets.
     */
    private val placed = mutableMapOf<String, Int>()

    /**
     * Runs before every test so that each update broadcast reaches only the provider it names.
     */
    @Before
    fun routeBroadcasts() = WidgetHost.routeBroadcastsByName()

    /** Places the widget on first use, writes its data as the app does, updates it and gives its view. */
    private fun render(name: String, data: String, login: Boolean = true): View {
        // getValue throws for a name missing from providers, so a mistyped name fails at once.
        val (provider, layout) = providers.getValue(name)
        val id = placed.getOrPut(name) { WidgetHost.place(provider, layout) }
        // Login is set before the update broadcast, because the update is when the provider
        // renders the widget for the current state.
        WidgetDataManager.setLogin(WidgetHost.context, login)
        // The data is wrapped under a data key, the same shape that IndexTest and
        // WidgetDataManagerTest write.
        WidgetHost.writeData(name, """{"data": $data}""")
        WidgetHost.update(provider)
        return WidgetHost.view(id)
    }

    private fun View.texts(vararg ids: Int) = ids.map { requireViewById<TextView>(it).text.toString() }
    private fun View.visible(vararg ids: Int) = ids.map { requireViewById<View>(it).visibility == View.VISIBLE }
    /**
     * True only when the ImageView holds a BitmapDrawable whose pixels equal the decoded resource.
     * Any other drawable type makes the cast throw.
     */
    private fun View.shows(id: Int, picture: Int) = (requireViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
        .sameAs(BitmapFactory.decodeResource(WidgetHost.context.resources, picture))

    @Test
    fun menuShowsSearchHintInDarkAndLight() {
        // model 1 switches dark mode on, as WidgetDataManagerTest checks, so the dark background,
        // the dark ticket icon and white text are expected.
        var view = render("menu", """{"model": 1, "searchPlaceholder": "搜索剧目"}""")
        assertEquals(listOf("搜索剧目"), view.texts(R.id.tv_search_hint))
        assertTrue(view.shows(R.id.ll_widget, R.mipmap.mine_bg_dark) && view.shows(R.id.iv_menu_ticket, R.mipmap.icon_menu_pp_dark))
        assertEquals(Color.WHITE, view.requireViewById<TextView>(R.id.tv_menu_ticket).currentTextColor)
        // Empty data falls back to the bundled placeholder and to the light pictures with the
        // primary text colour.
        view = render("menu", "{}")
        assertEquals(listOf("搜索演出、剧目、演员"), view.texts(R.id.tv_search_hint))
        assertTrue(view.shows(R.id.ll_widget, R.mipmap.mine_bg) && view.shows(R.id.iv_menu_ticket, R.mipmap.icon_menu_pp))
        assertEquals(WidgetHost.context.getColor(R.color.seldanor_text_primary),
            view.requireViewById<TextView>(R.id.tv_menu_ticket).currentTextColor)
    }

    @Test
    fun smallShowsNextPerformanceOnlyWhenLoggedIn() {
        // hour 8 and minute 5 show zero-padded as 08:05, while month 12 and day 1 show unpadded.
        val show = """{"darkMode": true, "nextPerformance": {"year": 2030, "month": 12, "day": 1, "hour": 8, "minute": 5,
            "title": "剧名", "ticketArea": "一楼", "ticketRow": "3排", "ticketSeat": "5号", "theatreTitle": "大剧院"}}"""
        val shownParts = intArrayOf(R.id.fl_login, R.id.tv_empty, R.id.ll_content)
        // Logged out, only the login box shows, even though the data has a performance.
        assertEquals(listOf(true, false, false), render("small", show, login = false).visible(*shownParts))
        var view = render("small", show)
        assertEquals(listOf(false, false, true), view.visible(*shownParts))
        // The seat line joins area, row and seat with single spaces.
        assertEquals(listOf("12月1日 08:05", "剧名", "一楼 3排 5号", "大剧院"),
            view.texts(R.id.tv_datetime, R.id.tv_title, R.id.tv_seat, R.id.tv_location))
        assertTrue(view.shows(R.id.iv_left_bg, R.mipmap.small_bg_1_dark))
        // isEmpty switches to the empty text. With no darkMode set, the light background returns.
        view = render("small", """{"isEmpty": true}""")
        assertEquals(listOf(false, true, false), view.visible(*shownParts))
        assertTrue(view.shows(R.id.iv_left_bg, R.mipmap.small_bg_1))
    }

    @Test
    fun mediumShowsNextPerformanceOnlyToLoggedInVip() {
        // A bare fragment without braces, so each render can add its own isVip and model fields.
        val show = """"nextPerformance": {"year": 2030, "month": 3, "day": 9, "hour": 19, "minute": 30, "title": "剧名",
            "ticketArea": "A区", "ticketRow": "", "ticketSeat": "3", "theatreTitle": "大剧院", "navi": true}"""
        val shownParts = intArrayOf(R.id.fl_login, R.id.tv_empty, R.id.ll_content, R.id.tv_datetime, R.id.ll_more)
        // Logged out, the login box shows with the sign-up label, even for a VIP.
        var view = render("medium", "{$show, \"isVip\": true}", login = false)
        assertEquals(listOf(true, false, false, false, false), view.visible(*shownParts))
        assertEquals(listOf("登录/注册"), view.texts(R.id.tv_login))
        // Logged in but not VIP, the same box stays and only its label changes.
        view = render("medium", "{$show, \"isVip\": false}")
        assertEquals(listOf(true, false, false, false, false), view.visible(*shownParts))
        assertEquals(listOf("开通会员"), view.texts(R.id.tv_login))
        view = render("medium", "{$show, \"isVip\": true, \"model\": 1}")
        assertEquals(listOf(false, false, true, true, true), view.visible(*shownParts))
        // navi true shows the navigation button and hides the view button.
        assertEquals(listOf(true, false), view.visible(R.id.btn_navigation, R.id.btn_view))
        // The empty ticketRow still keeps its separator, so the area and seat end up two spaces
        // apart. The date adds year and weekday: 9 March 2030 falls on a Saturday.
        assertEquals(listOf("2030年3月9日 周六 19:30", "剧名", "A区  3", "大剧院"),
            view.texts(R.id.tv_datetime, R.id.tv_title, R.id.tv_seat, R.id.tv_location))
        assertTrue(view.shows(R.id.ll_widget, R.mipmap.mine_bg_dark) && view.shows(R.id.logo, R.mipmap.icon_logo_dark))
        // A VIP with empty data gets the VIP background and the light logo.
        view = render("medium", """{"isVip": true, "isEmpty": true}""")
        assertEquals(listOf(false, true, false, false, false), view.visible(*shownParts))
        assertTrue(view.shows(R.id.ll_widget, R.mipmap.mine_vip_bg) && view.shows(R.id.logo, R.mipmap.icon_logo_light))
    }

    @Test
    fun posterNamesChosenStaffWhenLoggedIn() {
        val staff = """{"poster": {"title": "演员甲", "staffId": "42"}}"""
        // Logged out, the name slot shows the login prompt in place of the staff title.
        assertEquals(listOf("登录/注册"), render("poster", staff, login = false).texts(R.id.tv_actor_name))
        assertEquals(listOf("演员甲"), render("poster", staff).texts(R.id.tv_actor_name))
        // Without a poster, the slot asks for a staff choice.
        assertEquals(listOf("选择剧人"), render("poster", "{}").texts(R.id.tv_actor_name))
    }

    @Test
    fun ticketReleaseShowsNextReleaseElseHotListElseEmpty() {
        // One payload holds both a next release and a hot list, so only the login state decides
        // which one shows.
        val data = """{"model": 1, "locationName": "上海",
            "nextTicketRelease": {"title": "剧名", "channel": "票务平台", "remark": "限购2张"},
            "hotTicketList": [{"title": "热剧", "clazz": "音乐剧", "date": "10-01", "time": "19:30"}]}"""
        val shownParts = intArrayOf(R.id.ll_next_release, R.id.ll_hot_list, R.id.ll_empty)
        var view = render("ticket_release", data)
        assertEquals(listOf(true, false, false), view.visible(*shownParts))
        assertEquals(listOf("剧名", "票务平台", "限购2张"), view.texts(R.id.tv_title, R.id.tv_channel, R.id.tv_remark))
        assertTrue(view.shows(R.id.iv_bg, R.mipmap.mine_bg_dark))
        // The same data while logged out drops the next release and shows the hot list with its
        // location.
        view = render("ticket_release", data, login = false)
        assertEquals(listOf(false, true, false), view.visible(*shownParts))
        assertEquals(listOf("上海", "热剧", "音乐剧", "10-01 19:30"),
            view.texts(R.id.tv_location, R.id.tv_hot_title_1, R.id.tv_hot_clazz_1, R.id.tv_hot_time_1))
        view = render("ticket_release", "{}")
        assertEquals(listOf(false, false, true), view.visible(*shownParts))
        // A missing locationName shows as '-'.
        assertEquals(listOf("-"), view.texts(R.id.tv_location_empty))
        assertTrue(view.shows(R.id.iv_bg, R.mipmap.mine_bg) && view.shows(R.id.iv_hot_title_empty, R.mipmap.icon_hot))
    }

    @Test
    fun ticketReleaseShowsEveryTextItSetsAtItsDeclaredSize() {
        // joinToString's default ', ' separator joins the four items into a valid JSON array body.
        val list = (1..4).joinToString { """{"title": "剧$it", "clazz": "话剧", "date": "12.2$it", "time": "19:30"}""" }
        // A date in the year 2000 lies in the past, so the days-left text still shows, as the
        // badge test shows for past dates.
        val data = """{"locationName": "上海", "hotTicketList": [$list], "nextTicketRelease":
            {"title": "剧名", "channel": "票务平台", "remark": "限购2张", "year": 2000, "month": 1, "day": 1}}"""
        val nextRelease = intArrayOf(R.id.tv_title, R.id.tv_channel, R.id.tv_remark, R.id.tv_release_time, R.id.tv_days_left)
        val hotList = intArrayOf(R.id.tv_location, R.id.tv_hot_index_1, R.id.tv_hot_title_1, R.id.tv_hot_clazz_1, R.id.tv_hot_time_1,
            R.id.tv_hot_index_2, R.id.tv_hot_title_2, R.id.tv_hot_clazz_2, R.id.tv_hot_time_2, R.id.tv_hot_index_3, R.id.tv_hot_title_3,
            R.id.tv_hot_clazz_3, R.id.tv_hot_time_3, R.id.tv_hot_index_4, R.id.tv_hot_title_4, R.id.tv_hot_clazz_4, R.id.tv_hot_time_4)
        // Logged in, the next-release texts are checked. Logged out, the location and all four
        // hot-list rows are checked.
        for ((login, texts) in listOf(true to nextRelease, false to hotList)) {
            render("ticket_release", data, login)
            // Laid out at the minWidth and minHeight from the widget info, the smallest size a
            // launcher would give.
            val view = WidgetHost.layOut(placed.getValue("ticket_release"), R.xml.ticket_release_widget_info) as ViewGroup
            val widget = Rect(0, 0, view.width, view.height)
            for (id in texts) {
                val text = view.requireViewById<TextView>(id)
                // Maps the text's own box into the widget's coordinates, so the containment check
                // compares rectangles in the same space.
                val box = Rect(0, 0, text.width, text.height).also { view.offsetDescendantRectToMyCoords(text, it) }
                // Walks from the text up through every parent View; one hidden ancestor is enough
                // to hide the text.
                val shown = generateSequence<View>(text) { it.parent as? View }.all { it.visibility == View.VISIBLE }
                // The message is the view's resource entry name, so a failure names the text that
                // is clipped, hidden or empty. A height of at least lineHeight means one full line
                // fits.
                assertTrue(text.resources.getResourceEntryName(id),
                    shown && text.text.isNotEmpty() && box.height() >= text.lineHeight && widget.contains(box))
            }
        }
    }

    @Test
    fun daysLeftCountCalendarDaysAndTicketBadgeHidesBeyondThreeDays() {
        // Moves today's date by the given days, then years. Calendar months count from zero, so
        // one is added.
        fun date(daysFromToday: Int, years: Int = 0) = Calendar.getInstance().run {
            add(Calendar.DAY_OF_MONTH, daysFromToday)
            add(Calendar.YEAR, years)
            Triple(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))
        }
        // 00:05 keeps the time early in the day, so the count depends on calendar days and not on
        // hours left.
        fun fields(date: Triple<Int, Int, Int>) = """"year": ${date.first}, "month": ${date.second}, "day": ${date.third}, "hour": 0, "minute": 5"""
        // Yesterday and today give the same text in the medium widget, and one and two days are
        // counted out.
        for ((days, text) in listOf(-1 to "即将开始", 0 to "即将开始", 1 to "还有1天", 2 to "还有2天")) {
            assertEquals(listOf(text), render("medium", """{"nextPerformance": {${fields(date(days))}}}""").texts(R.id.tv_days_left))
        }
        // The ticket badge shows for a past date, today and up to three days ahead. At four days
        // it is hidden.
        for ((days, badge) in listOf(-1 to "今日开票", 0 to "今日开票", 3 to "还有3天", 4 to null)) {
            val view = render("ticket_release", """{"nextTicketRelease": {${fields(date(days))}}}""")
            assertEquals(badge != null, view.visible(R.id.tv_days_left).single())
            if (badge != null) assertEquals(listOf(badge), view.texts(R.id.tv_days_left))
        }
        val (_, month, day) = date(0)
        // A date in the current year shows as month.day without year or padding; 9 March would
        // read '3.9 00:05'.
        assertEquals(listOf("$month.$day 00:05 开抢"),
            render("ticket_release", """{"nextTicketRelease": {${fields(date(0))}}}""").texts(R.id.tv_release_time))
        // A date a year ahead adds the year to the release time and hides the badge.
        val (nextYear, nextMonth, nextDay) = date(0, years = 1)
        val view = render("ticket_release", """{"nextTicketRelease": {${fields(date(0, years = 1))}}}""")
        assertEquals(listOf("$nextYear.$nextMonth.$nextDay 00:05 开抢"), view.texts(R.id.tv_release_time))
        assertEquals(listOf(false), view.visible(R.id.tv_days_left))
    }

    @Test
    fun hotListFillsLeftColumnFirstAndNumbersOn() {
        val items = intArrayOf(R.id.hot_item_1, R.id.hot_item_2, R.id.hot_item_3, R.id.hot_item_4)
        val numbers = intArrayOf(R.id.tv_hot_index_1, R.id.tv_hot_index_2, R.id.tv_hot_index_3, R.id.tv_hot_index_4)
        val titles = intArrayOf(R.id.tv_hot_title_1, R.id.tv_hot_title_2, R.id.tv_hot_title_3, R.id.tv_hot_title_4)
        // Slots 0 and 1 are the left column, 2 and 3 the right one.
        val slotsByCount = mapOf(1 to listOf(0), 2 to listOf(0, 2), 3 to listOf(0, 1, 2), 4 to listOf(0, 1, 2, 3), 5 to listOf(0, 1, 2, 3))
        // Count 5 maps to the same four slots as count 4, so items beyond four are not shown.
        for ((count, slots) in slotsByCount) {
            val list = (1..count).joinToString { """{"title": "剧$it", "date": "10-0$it", "Time": "19:30"}""" }
            val view = render("ticket_release", """{"hotTicketList": [$list]}""", login = false)
            // The right column shows from two items up.
            val rightShown = view.visible(R.id.ll_hot_right).single()
            assertEquals(count >= 2, rightShown)
            // A slot counts only if it is visible and its column is shown. With 2 items that gives
            // slots 0 and 2, one per column; with 3 items, 0, 1 and 2.
            assertEquals(slots, (0..3).filter { view.visible(items[it]).single() && (it < 2 || rightShown) })
            // Numbers and titles run 1, 2, 3 in slot order, so the number follows the item and not
            // the slot.
            slots.forEachIndexed { n, slot ->
                assertEquals(listOf("${n + 1}", "剧${n + 1}"), view.texts(numbers[slot], titles[slot]))
            }
            // The first item always lands in slot 0, with date and time joined by one space.
            assertEquals(listOf("10-01 19:30"), view.texts(R.id.tv_hot_time_1))
        }
    }
}
