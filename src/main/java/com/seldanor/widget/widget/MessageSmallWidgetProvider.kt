/*
 * Renders the small home-screen widget for the next performance from the stored 'small' JSON
 * object, gated only on login. Logged out it shows a login prompt; logged in it shows either an
 * empty notice or a compact card with date, title, seat and venue. onUpdate passes each id to
 * updateAppWidget, which builds a fresh RemoteViews from theme resources, parsed fields and click
 * intents, then pushes it in one call. Unlike the medium widget, it loads no remote images and has
 * no VIP check, day count or action buttons.
 */
package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews

import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.util.WidgetHelper
import com.seldanor.widget.util.appendQueryParams
import com.seldanor.widget.util.setBackgroundResource
import com.seldanor.widget.util.withAlpha

import uts.sdk.modules.utsSeldanorWidget.R

class MessageSmallWidgetProvider : AppWidgetProvider() {
    /**
     * Resolves the light-theme secondary color, which title, date, seat, venue and login text all
     * share.
     */
    private fun getColor(context: Context, resId: Int): Int {
        return context.resources.getColor(resId)
    }

    /**
     * Each id is rebuilt independently from the same stored data, so every small instance looks
     * the same.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // A null result leaves every text at '-' and counts as empty, so a logged-in user sees the
        // empty notice.
        val widgetData = WidgetDataManager.readWidgetDataObject(context, "small")
        val views = RemoteViews(context.packageName, R.layout.widget_message_small)

        // 获取主题模式（深色/浅色）
        val isDarkMode = WidgetDataManager.isDarkMode(context, widgetData)
        
        // 根据主题设置图片
        views.setImageViewResource(R.id.iv_left_bg, if (isDarkMode) R.mipmap.small_bg_1_dark else R.mipmap.small_bg_1)
        views.setImageViewResource(R.id.iv_left_text_bg, if (isDarkMode) R.mipmap.small_bg_txt_dark else R.mipmap.small_bg_txt)
        views.setImageViewResource(R.id.iv_middle_bg, if (isDarkMode) R.mipmap.small_bg_2_dark else R.mipmap.small_bg_2)
        views.setImageViewResource(R.id.iv_right_bg, if (isDarkMode) R.mipmap.small_bg_3_dark else R.mipmap.small_bg_3)
        views.setImageViewResource(R.id.iv_seat, if (isDarkMode) R.mipmap.icon_sf_tag_dark else R.mipmap.icon_sf_tag)
        views.setImageViewResource(R.id.iv_location, if (isDarkMode) R.mipmap.icon_nav_tag_dark else R.mipmap.icon_nav_tag)

        // 检查登录状态
        val isLogin = WidgetDataManager.isLogin(context)

        // 默认数据
        var title = "-"
        // Placeholders are a single '-', unlike the '--' of the medium widget; recordId defaults
        // to an empty string for the detail link.
        var seat = "-"
        var theatreTitle = "-"
        var displayYear: Int? = null
        var displayMonth: Int? = null
        var displayDay: Int? = null
        var displayHour: Int? = null
        var displayMinute: Int? = null
        var recordId = ""

        // 从小部件数据中提取信息
        if (widgetData != null && widgetData.containsKey("nextPerformance")) {
            val nextPerformance = widgetData.getJSONObject("nextPerformance")
            // 直接从对象读取各个字段
            displayYear = nextPerformance.getInteger("year")
            displayMonth = nextPerformance.getInteger("month")
            displayDay = nextPerformance.getInteger("day")
            displayHour = nextPerformance.getInteger("hour")
            displayMinute = nextPerformance.getInteger("minute")
            title = nextPerformance.getString("title") ?: "-"
            // 从nextPerformance中读取座位、剧院和recordId信息
            val ticketArea = nextPerformance.getString("ticketArea") ?: ""
            val ticketRow = nextPerformance.getString("ticketRow") ?: ""
            val ticketSeat = nextPerformance.getString("ticketSeat") ?: ""
            // Joined with single spaces regardless of gaps: area 'A', row '3' and no seat give 'A
            // 3 ' with a trailing space.
            seat = "${ticketArea} ${ticketRow} ${ticketSeat}"
            theatreTitle = nextPerformance.getString("theatreTitle") ?: "-"
            recordId = nextPerformance.getString("recordId") ?: ""
        }

        // 格式化日期时间显示
        var dateTimeText = "-"
        // Shown only when all five parts exist; the year is read but not displayed. Month and day
        // are unpadded, time is padded: 3, 7, 9, 5 gives '3月7日 09:05'.
        if (displayYear != null && displayMonth != null && displayDay != null &&
            displayHour != null && displayMinute != null
        ) {
            val month = displayMonth.toString()
            val day = displayDay.toString()
            val hour = String.format("%02d", displayHour)
            val minute = String.format("%02d", displayMinute)
            dateTimeText = month + "月" + day + "日 " + hour + ":" + minute
        }

        // 检查数据是否为空
        val isEmpty = widgetData == null || widgetData.getBooleanValue("isEmpty")

        // 更新UI显示
        views.setViewVisibility(
            R.id.fl_login,
            if (isLogin == false) View.VISIBLE else View.INVISIBLE
        )
        // With fl_login, exactly one state is visible: the prompt when logged out, the empty
        // notice when logged in with no data or isEmpty true, the content otherwise; a missing
        // isEmpty flag counts as not empty.
        views.setViewVisibility(
            R.id.tv_empty,
            if (isLogin == true && isEmpty == true) View.VISIBLE else View.INVISIBLE
        )
        views.setViewVisibility(
            R.id.ll_content,
            if (isLogin == true && isEmpty == false) View.VISIBLE else View.INVISIBLE
        )

        // 更新文本显示
        views.setTextViewText(R.id.tv_datetime, dateTimeText)
        views.setTextViewText(R.id.tv_title, title)
        views.setTextViewText(R.id.tv_seat, seat)
        views.setTextViewText(R.id.tv_location, theatreTitle)

        // 根据主题设置颜色
        views.setBackgroundResource(R.id.fl_login, if (isDarkMode) R.drawable.bg_signin_dark else R.drawable.bg_signin)
        // 浅色模式文字：次要文字颜色，深色模式：半透明白色
        val loginTextColor = if (isDarkMode) {
            // In dark mode, login and date text get withAlpha 90 on white and seat and venue get
            // 80, while the title stays plain white.
            withAlpha(Color.WHITE, 90)
        } else {
            getColor(context, R.color.seldanor_text_secondary)
        }
        views.setTextColor(R.id.tv_login, loginTextColor)
        // 浅色模式文字：次要文字颜色，深色模式：半透明白色
        val secondaryTextColor = if (isDarkMode) {
            withAlpha(Color.WHITE, 90)
        } else {
            getColor(context, R.color.seldanor_text_secondary)
        }
        views.setTextColor(R.id.tv_datetime, secondaryTextColor)
        views.setTextColor(
            R.id.tv_title,
            if (isDarkMode) Color.WHITE else getColor(context, R.color.seldanor_text_secondary)
        )
        // 座位和剧院文字颜色
        val detailTextColor = if (isDarkMode) withAlpha(Color.WHITE, 80) else getColor(
            context,
            R.color.seldanor_text_secondary
        )
        views.setTextColor(R.id.tv_seat, detailTextColor)
        views.setTextColor(R.id.tv_location, detailTextColor)

        // 创建登录按钮点击事件处理
        views.setOnClickPendingIntent(R.id.fl_login, WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/login"))
        
        // 创建中间内容点击事件（跳转到演出详情页）
        if (isLogin == false) {
            // 未登录状态，跳转到登录页
            views.setOnClickPendingIntent(R.id.rl_content, WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/login"))
        } else {
            // Logged-in taps on the content open the detail page with recordId, which is empty
            // when nextPerformance was absent or lacked it.
            val detailParams = HashMap<String, String>()
            detailParams.put("recordId", recordId)
            val detailUri = appendQueryParams("seldanor://widget/detail", detailParams)
            views.setOnClickPendingIntent(R.id.rl_content, WidgetHelper.createWidgetPendingIntent(context, detailUri))
        }

        // 更新widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
