/*
 * Renders the medium home-screen widget for the next performance from a stored JSON object. It
 * shows one of three states: a login or VIP prompt, an empty notice, or a card with date,
 * countdown, seat, venue, poster and deep-link buttons. onUpdate hands each widget id to
 * updateAppWidget, which builds a fresh RemoteViews on every call: theme resources, parsed fields,
 * derived date text and day count, visibility, click intents and images, then one push to
 * AppWidgetManager. Images missing from the cache are fetched asynchronously, and their callback
 * calls updateAppWidget again for the same id, so the whole layout is rebuilt rather than patched.
 */
package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews

import com.alibaba.fastjson.JSONObject
import com.seldanor.widget.util.ImageLoader
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.util.WidgetHelper
import com.seldanor.widget.util.appendQueryParams
import com.seldanor.widget.util.setBackgroundResource
import com.seldanor.widget.util.withAlpha

import java.util.Calendar

import uts.sdk.modules.utsSeldanorWidget.R

class MessageMediumWidgetProvider : AppWidgetProvider() {
    private fun getColor(context: Context, resId: Int): Int {
        return context.resources.getColor(resId)
    }

    /**
     * Each id is rebuilt from the same stored medium data, so every medium instance shows the same
     * content.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Every view property is set on each call, so a re-run from an image callback produces the
     * same layout plus whatever the cache lookups now return.
     */
    private fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // A null result is treated below as empty data: texts keep their placeholders and isEmpty
        // becomes true.
        val widgetData = WidgetDataManager.readWidgetDataObject(context, "medium")
        val views = RemoteViews(context.packageName, R.layout.widget_message_medium)

        // 获取主题模式（深色/浅色）
        val isDarkMode = WidgetDataManager.isDarkMode(context, widgetData)
        
        // 根据主题设置图标
        views.setImageViewResource(R.id.logo, if (isDarkMode) R.mipmap.icon_logo_dark else R.mipmap.icon_logo_light)
        views.setImageViewResource(R.id.iv_next_show, if (isDarkMode) R.mipmap.next_show_dark else R.mipmap.next_show)
        views.setImageViewResource(R.id.iv_view_icon, if (isDarkMode) R.mipmap.icon_shiye_dark else R.mipmap.icon_shiye)
        views.setImageViewResource(R.id.iv_nav_icon, if (isDarkMode) R.mipmap.icon_nav_dark else R.mipmap.icon_nav)
        // 浅色模式：按钮文字使用黑色，深色模式：使用半透明白色
        val navButtonTextColor = if (isDarkMode) {
            // The dark-mode text tones are Color.WHITE passed through withAlpha with 70 here, 90
            // for login and date text, and 80 for seat and venue.
            withAlpha(Color.WHITE, 70)
        } else {
            Color.BLACK
        }
        views.setTextColor(R.id.tv_view, navButtonTextColor)
        views.setTextColor(R.id.tv_nav, navButtonTextColor)
        
        // 根据主题设置登录状态背景和文字颜色
        views.setBackgroundResource(R.id.fl_login, if (isDarkMode) R.drawable.bg_signin_dark else R.drawable.bg_signin)
        
        // 浅色模式文字：次要文字颜色，深色模式：半透明白色
        val loginTextColor = if (isDarkMode) {
            withAlpha(Color.WHITE, 90)
        } else {
            getColor(context, R.color.seldanor_text_secondary)
        }
        views.setTextColor(R.id.tv_login, loginTextColor)
        
        // 设置座牌和导航按钮的图标
        views.setImageViewResource(R.id.iv_seat, if (isDarkMode) R.mipmap.icon_sf_tag_dark else R.mipmap.icon_sf_tag)
        views.setImageViewResource(R.id.iv_location, if (isDarkMode) R.mipmap.icon_nav_tag_dark else R.mipmap.icon_nav_tag)

        // 加载背景图（根据主题和backgroundUrl是否存在）
        val backgroundUrl: String? = widgetData?.getString("backgroundUrl")
        // An empty string counts as no URL and falls back to the bundled theme background. A cache
        // hit is drawn now; on a miss this pass sets no bitmap on ll_widget and relies on the
        // async callback.
        if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
            // 尝试从缓存加载
            val cachedBackground = ImageLoader.loadBitmapFromCache(context, backgroundUrl)
            if (cachedBackground != null) {
                views.setImageViewBitmap(R.id.ll_widget, cachedBackground)
            } else {
                // 异步加载背景图
                ImageLoader.loadBitmapAsync(context, backgroundUrl) { bitmap ->
                    if (bitmap != null) {
                        // Only a non-null bitmap triggers the re-run, which takes this branch
                        // again and repeats the cache lookup; a null result leaves the widget as
                        // already pushed.
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        } else {
            // 使用默认背景图
            views.setImageViewResource(R.id.ll_widget, if (isDarkMode) R.mipmap.mine_bg_dark else R.mipmap.mine_vip_bg)
        }

        // 默认数据
        var title = "--"
        // Placeholders used when nextPerformance is absent: '--' for visible texts, empty strings
        // for values that only feed deep-link queries, and false for both button flags so the
        // buttons stay hidden.
        var theatreTitle = "--"
        var theatreName = ""
        var displayYear: Int? = null
        var displayMonth: Int? = null
        var displayDay: Int? = null
        var displayHour: Int? = null
        var displayMinute: Int? = null
        var recordId = ""
        var navi = false
        var seatView = false
        var theatreId = ""
        var posterUrl = ""
        var posterWidth = 0
        var posterHeight = 0
        var seat = "--"
        var ticketArea = ""
        var ticketRow = ""
        var ticketSeat = ""
        var seatId = ""

        // 提取nextPerformance数据
        if (widgetData != null && widgetData.containsKey("nextPerformance")) {
            val nextPerformanceObj = widgetData.getJSONObject("nextPerformance")
            // 直接从对象读取各个字段
            displayYear = nextPerformanceObj.getInteger("year")
            displayMonth = nextPerformanceObj.getInteger("month")
            displayDay = nextPerformanceObj.getInteger("day")
            displayHour = nextPerformanceObj.getInteger("hour")
            displayMinute = nextPerformanceObj.getInteger("minute")
            // fastjson getInteger and getString return null for a missing key; a null date part
            // stops the calendar from being built below, and null strings take these defaults.
            title = nextPerformanceObj.getString("title") ?: "--"
            theatreTitle = nextPerformanceObj.getString("theatreTitle") ?: "--"
            ticketArea = nextPerformanceObj.getString("ticketArea") ?: ""
            ticketRow = nextPerformanceObj.getString("ticketRow") ?: ""
            ticketSeat = nextPerformanceObj.getString("ticketSeat") ?: ""
            // Always joined with single spaces, so gaps leave extra spaces: area 'A', row '' and
            // seat '5' give 'A  5', and all three missing give two spaces rather than '--'.
            seat = "${ticketArea} ${ticketRow} ${ticketSeat}"
            recordId = nextPerformanceObj.getString("recordId") ?: ""
            theatreId = nextPerformanceObj.getString("theatreId") ?: ""
            // Same key as theatreTitle but with an empty default, so a missing title reaches the
            // view_field query as an empty value rather than '--'.
            theatreName = nextPerformanceObj.getString("theatreTitle") ?: ""
            seatId = nextPerformanceObj.getString("seatId") ?: ""
            // getBooleanValue yields false for a missing key, so each button appears only when its
            // flag is true.
            navi = nextPerformanceObj.getBooleanValue("navi")
            seatView = nextPerformanceObj.getBooleanValue("seatView")
            // 提取posterUrl对象
            val posterUrlObj = nextPerformanceObj.get("posterUrl")
            // posterUrl may be a plain URL string or an object with url and optional width and
            // height; any other type, or null, leaves posterUrl empty and no poster is loaded.
            if (posterUrlObj is String) {
                // 如果是字符串，作为URL处理
                posterUrl = posterUrlObj
            } else if (posterUrlObj is JSONObject) {
                // 如果是对象，从对象中提取url、width和height
                // url 是必须的，确保不为 null
                posterUrl = posterUrlObj.getString("url") ?: ""
                // width 和 height 是可选的
                val width = posterUrlObj.getInteger("width")
                val height = posterUrlObj.getInteger("height")
                posterWidth = width ?: 0
                posterHeight = height ?: 0
            }
        }

        // 构建日期时间对象
        var calendar: Calendar? = null
        // Built only when all five parts are present; otherwise the date text keeps its fixed
        // default and daysLeft stays 2.
        if (displayYear != null && displayMonth != null && displayDay != null &&
            displayHour != null && displayMinute != null
        ) {
            calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, displayYear)
            calendar.set(Calendar.MONTH, displayMonth - 1) // Calendar的月份从0开始
            calendar.set(Calendar.DAY_OF_MONTH, displayDay)
            calendar.set(Calendar.HOUR_OF_DAY, displayHour)
            calendar.set(Calendar.MINUTE, displayMinute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }

        // 计算剩余天数
        var daysLeft = 2 // 默认值
        // Both sides are cut to local midnight so the count is in calendar days: a show at 19:30
        // tomorrow viewed at 23:00 today gives 1.
        if (calendar != null) {
            val now = Calendar.getInstance()
            now.set(Calendar.HOUR_OF_DAY, 0)
            now.set(Calendar.MINUTE, 0)
            now.set(Calendar.SECOND, 0)
            now.set(Calendar.MILLISECOND, 0)

            // The !! assertions hold because calendar is non-null only when all five parts were
            // non-null.
            val showDate = Calendar.getInstance()
            showDate.set(Calendar.YEAR, displayYear!!)
            showDate.set(Calendar.MONTH, displayMonth!! - 1)
            showDate.set(Calendar.DAY_OF_MONTH, displayDay!!)
            showDate.set(Calendar.HOUR_OF_DAY, 0)
            showDate.set(Calendar.MINUTE, 0)
            showDate.set(Calendar.SECOND, 0)
            showDate.set(Calendar.MILLISECOND, 0)

            val diff = showDate.timeInMillis - now.timeInMillis
            // 1000 * 60 * 60 * 24 = 86,400,000 fits in an Int. The quotient is rounded, not
            // truncated, so a 23- or 25-hour day at a daylight-saving change still counts as one.
            daysLeft = Math.round(diff.toDouble() / (1000 * 60 * 60 * 24)).toInt()
            // Past dates clamp to 0, so today and any earlier date both show '即将开始'; a show on the
            // 12th viewed on the 10th gives 2 and '还有2天'.
            if (daysLeft < 0) {
                daysLeft = 0
            }
        }

        // 格式化日期时间显示（用于右上角）
        var dateTimeText = "2025年10月29日 周六 19:30" // 默认值
        if (calendar != null) {
            val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and the array starts at 周日, so
            // Wednesday (4) maps to index 3, 周三.
            val weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
            val weekDay = weekDays[weekIndex]

            val yearStr = displayYear.toString()
            val monthStr = displayMonth.toString()
            val dayStr = displayDay.toString()
            // Hour and minute are zero-padded but year, month and day are not: 2025, 3, 7, 9, 5
            // gives '2025年3月7日 <weekday> 09:05'.
            val hourStr = String.format("%02d", displayHour)
            val minuteStr = String.format("%02d", displayMinute)

            dateTimeText = yearStr + "年" + monthStr + "月" + dayStr + "日 " + weekDay + " " + hourStr + ":" + minuteStr
        }

        // 检查登录状态和VIP状态
        val isLogin = WidgetDataManager.isLogin(context)
        val isVip = widgetData?.getBoolean("isVip") ?: false
        // A missing isVip counts as not VIP; a missing isEmpty counts as not empty, so data with
        // nextPerformance but no flag shows the card.
        val isEmpty = widgetData == null || widgetData.getBooleanValue("isEmpty")

        // 更新UI显示
        views.setViewVisibility(
            R.id.fl_login,
            if (isLogin && isVip) View.INVISIBLE else View.VISIBLE
        )
        // With fl_login above, exactly one state is visible: the prompt unless logged in and VIP,
        // otherwise the empty notice when isEmpty, otherwise content, date and ll_more.
        views.setViewVisibility(
            R.id.tv_empty,
            if (isEmpty && isLogin == true && isVip == true) View.VISIBLE else View.INVISIBLE
        )
        views.setViewVisibility(
            R.id.ll_content,
            if (!isEmpty && isLogin == true && isVip == true) View.VISIBLE else View.INVISIBLE
        )
        views.setViewVisibility(
            R.id.tv_datetime,
            if (!isEmpty && isLogin == true && isVip == true) View.VISIBLE else View.INVISIBLE
        )
        views.setViewVisibility(
            R.id.ll_more,
            if (!isEmpty && isLogin == true && isVip == true) View.VISIBLE else View.INVISIBLE
        )

        // These buttons follow only their flags, not login or VIP state, and get a themed
        // background only when shown.
        views.setViewVisibility(R.id.btn_navigation, if (navi) View.VISIBLE else View.INVISIBLE)
        views.setViewVisibility(R.id.btn_view, if (seatView) View.VISIBLE else View.INVISIBLE)
        val actionBtnBackground = if (isDarkMode) R.drawable.bg_action_button_dark else R.drawable.bg_action_button
        if (navi) {
            views.setBackgroundResource(R.id.btn_navigation, actionBtnBackground)
        }
        if (seatView) {
            views.setBackgroundResource(R.id.btn_view, actionBtnBackground)
        }

        // 更新文本显示
        views.setTextViewText(R.id.tv_datetime, dateTimeText)
        views.setTextViewText(R.id.tv_title, title)
        views.setTextViewText(R.id.tv_days_left, if (daysLeft > 0) "还有" + daysLeft + "天" else "即将开始")
        views.setTextViewText(R.id.tv_seat, seat)
        views.setTextViewText(R.id.tv_location, theatreTitle)

        // 根据主题设置文字颜色
        // 浅色模式文字：次要文字颜色，深色模式：半透明白色
        val secondaryTextColor = if (isDarkMode) {
            withAlpha(Color.WHITE, 90)
        } else {
            getColor(context, R.color.seldanor_text_secondary)
        }
        val detailTextColor = if (isDarkMode) {
            withAlpha(Color.WHITE, 80)
        } else {
            getColor(context, R.color.seldanor_text_secondary)
        }
        views.setTextColor(R.id.tv_datetime, secondaryTextColor)
        views.setTextColor(
            R.id.tv_title,
            if (isDarkMode) Color.WHITE else getColor(context, R.color.seldanor_text_secondary)
        )
        views.setTextColor(R.id.tv_seat, detailTextColor)
        views.setTextColor(R.id.tv_location, detailTextColor)

        // 创建登录按钮点击事件处理
        views.setOnClickPendingIntent(R.id.fl_login, WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/login"))

        // 更新还有多少天的背景图
        views.setBackgroundResource(R.id.tv_days_left, if (isDarkMode) R.drawable.bg_days_left_dark else R.drawable.bg_days_left)
        
        // 设置登录按钮文字并创建点击事件
        var loginClickUri = "seldanor://widget/login"
        // Logged out shows 登录/注册 with the login link; logged in without VIP shows 开通会员 and
        // switches to the vip link; a logged-in VIP keeps the layout text and the login URI while
        // fl_login is hidden.
        if (isLogin == false) {
            views.setTextViewText(R.id.tv_login, "登录/注册")
        } else if (isVip == false) {
            views.setTextViewText(R.id.tv_login, "开通会员")
            loginClickUri = "seldanor://widget/vip"
        }
        val loginClickPendingIntent = WidgetHelper.createWidgetPendingIntent(context, loginClickUri)
        views.setOnClickPendingIntent(R.id.fl_login, loginClickPendingIntent)
        
        // 创建中间内容点击事件（跳转到演出详情页）
        val detailParams = HashMap<String, String>()
        detailParams["recordId"] = recordId
        val detailUri = appendQueryParams("seldanor://widget/detail", detailParams)
        var detailClickPendingIntent = WidgetHelper.createWidgetPendingIntent(context, detailUri)
        // Without login or VIP, the content area and view-more link open the same page as the
        // prompt; only a logged-in VIP reaches the detail page, with a recordId that may be empty.
        if (!isLogin || !isVip) {
            // 未登录或不是VIP，跳转到登录按钮对应的页面
            detailClickPendingIntent = WidgetHelper.createWidgetPendingIntent(context, loginClickUri)
        }
        views.setOnClickPendingIntent(R.id.rl_content, detailClickPendingIntent)
        views.setOnClickPendingIntent(R.id.tv_view_more, detailClickPendingIntent)
        
        // 创建座位视野点击事件
        val viewFieldParams = LinkedHashMap<String, String>()
        // LinkedHashMap iterates these keys in insertion order; empty values are still added, so
        // every key is present even when the data lacked it.
        viewFieldParams["theatreId"] = theatreId
        viewFieldParams["theatreTitle"] = theatreName
        viewFieldParams["seatId"] = seatId
        viewFieldParams["ticketArea"] = ticketArea
        viewFieldParams["ticketRow"] = ticketRow
        viewFieldParams["ticketSeat"] = ticketSeat
        val viewFieldUri = appendQueryParams("seldanor://widget/view_field", viewFieldParams)
        views.setOnClickPendingIntent(R.id.btn_view, WidgetHelper.createWidgetPendingIntent(context, viewFieldUri))
        
        // 创建导航点击事件
        val navigationParams = HashMap<String, String>()
        navigationParams["theatreId"] = theatreId
        val navigationUri = appendQueryParams("seldanor://widget/navigation", navigationParams)
        views.setOnClickPendingIntent(R.id.btn_navigation, WidgetHelper.createWidgetPendingIntent(context, navigationUri))
        
        // 加载海报图（posterUrl存在时）
        if (!posterUrl.isEmpty()) {
            // 尝试从缓存加载
            if (posterWidth == 0 && posterHeight == 0) {
                // 如果没有指定尺寸，使用原图
                val cachedPoster = ImageLoader.loadBitmapFromCache(context, posterUrl, 0, 0)
                // Both sizes 0 means a bare string or an object without sizes, so the unscaled
                // loader is used; a cache hit is drawn now, a miss waits for the callback.
                if (cachedPoster != null) {
                    views.setImageViewBitmap(R.id.iv_poster, cachedPoster)
                } else {
                    // 异步加载海报图
                    ImageLoader.loadBitmapAsync(context, posterUrl, 0, 0) { bitmap: Bitmap? ->
                        if (bitmap != null) {
                            updateAppWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                }
            } else {
                // 使用指定尺寸加载缩放图
                val cachedPoster = ImageLoader.loadScaledBitmapFromCache(context, posterUrl, posterWidth, posterHeight)
                // Reached when either size is non-zero, so a width with no height still goes to
                // the scaled loader with height 0.
                if (cachedPoster != null) {
                    views.setImageViewBitmap(R.id.iv_poster, cachedPoster)
                } else {
                    // 异步加载海报图
                    ImageLoader.loadScaledBitmapAsync(
                        context,
                        posterUrl,
                        posterWidth,
                        posterHeight
                    ) { bitmap: Bitmap? ->
                        if (bitmap != null) {
                            // The push at the end of this call goes out without the missing
                            // poster; this re-run pushes again once the image has arrived.
                            updateAppWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                }
            }
        }

        // 更新widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
