/*
 * Renders a home-screen ticket widget from stored JSON under the "ticket_release" key, choosing
 * between three panels: the signed-in user's next ticket release, a grid of up to four hot
 * tickets, or an empty state. onUpdate hands each widget id to updateAppWidget, which sets the
 * theme images and the location, picks one panel, binds it through bindNextRelease or
 * bindHotTicketList, sets the tap targets and pushes the RemoteViews. Cover and channel icon
 * images come from ImageLoader's cache when present. Otherwise they load asynchronously and a
 * successful load re-runs updateAppWidget for the same id.
 */
package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.seldanor.widget.util.ImageLoader
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.util.WidgetHelper
import com.seldanor.widget.util.withAlpha
import uts.sdk.modules.utsSeldanorWidget.R

/**
 * Holds no fields, so each update rebuilds its views from the stored data and never reuses views
 * from an earlier pass.
 */
class TicketReleaseWidgetProvider : AppWidgetProvider() {

    /**
     * Updates each id in the array on its own. An empty array does nothing.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // A fresh RemoteViews per call, so views hidden or filled in an earlier update do not
        // carry over.
        val views = RemoteViews(context.packageName, R.layout.widget_ticket_release)

        // data may be null, and every later read uses safe calls, so missing data ends in the
        // empty panel with "-" as the location.
        val data = WidgetDataManager.readWidgetDataObject(context, "ticket_release")
        val isDark = WidgetDataManager.isDarkMode(context, data)
        val isLogin = WidgetDataManager.isLogin(context)

        views.setImageViewResource(
            R.id.iv_bg,
            if (isDark) R.mipmap.mine_bg_dark else R.mipmap.mine_bg
        )
        views.setImageViewResource(
            R.id.iv_logo,
            if (isDark) R.mipmap.icon_logo_dark else R.mipmap.icon_logo_light
        )

        // The location text exists in both the normal and the empty layout, so both get the same
        // value to stay correct whichever panel shows.
        for (locId in intArrayOf(R.id.tv_location, R.id.tv_location_empty)) {
            val locationName = data?.getString("locationName") ?: "-"
            views.setTextViewText(locId, locationName)
        }

        for (tid in intArrayOf(R.id.iv_hot_title, R.id.iv_hot_title_empty)) {
            views.setImageViewResource(
                tid,
                if (isDark) R.mipmap.icon_hot_dark else R.mipmap.icon_hot
            )
        }

        for (lid in intArrayOf(R.id.iv_location, R.id.iv_location_empty)) {
            views.setImageViewResource(
                lid,
                if (isDark) R.mipmap.icon_nav_tag_dark else R.mipmap.icon_nav_tag
            )
        }

        val nextTicketRelease = data?.getJSONObject("nextTicketRelease")
        val hotTicketList = data?.getJSONArray("hotTicketList")
        // The next-release panel needs both the object and a signed-in user. A signed-out user
        // with release data falls through to the hot list or the empty panel.
        val hasNextRelease = nextTicketRelease != null && isLogin
        val hasHotList = hotTicketList != null && !hotTicketList.isEmpty()

        // Exactly one of the three containers is VISIBLE after this block, with priority next
        // release, then hot list, then empty.
        if (hasNextRelease) {
            views.setViewVisibility(R.id.ll_next_release, View.VISIBLE)
            views.setViewVisibility(R.id.ll_hot_list, View.GONE)
            views.setViewVisibility(R.id.ll_empty, View.GONE)
            bindNextRelease(
                context, views, nextTicketRelease!!, appWidgetManager, appWidgetId, isDark
            )
        } else if (hasHotList) {
            views.setViewVisibility(R.id.ll_next_release, View.GONE)
            views.setViewVisibility(R.id.ll_hot_list, View.VISIBLE)
            views.setViewVisibility(R.id.ll_empty, View.GONE)
            bindHotTicketList(views, hotTicketList!!, isDark)
        } else {
            views.setViewVisibility(R.id.ll_next_release, View.GONE)
            views.setViewVisibility(R.id.ll_hot_list, View.GONE)
            views.setViewVisibility(R.id.ll_empty, View.VISIBLE)
            views.setTextColor(
                R.id.tv_empty,
                if (isDark) Color.WHITE else Color.parseColor("#CC999999")
            )
        }

        // Click intents go on all three containers whatever is visible. A GONE container takes no
        // taps, so only the shown panel's link is live.
        views.setOnClickPendingIntent(
            R.id.ll_next_release,
            WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/my_reservation")
        )
        views.setOnClickPendingIntent(
            R.id.ll_hot_list,
            WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/ticket_release")
        )
        views.setOnClickPendingIntent(
            R.id.ll_empty,
            WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/ticket_release")
        )

        // Nothing set above reaches the screen until this push. Async image callbacks push again
        // later.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Fills the next-release panel and starts any image loads. Missing strings become empty and
     * missing numbers become 0.
     */
    private fun bindNextRelease(
        context: Context,
        views: RemoteViews,
        next: JSONObject,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        isDark: Boolean
    ) {
        val title = next.getString("title") ?: ""
        val channel = next.getString("channel") ?: ""
        val remark = next.getString("remark") ?: ""
        val coverImage = next.getString("coverImage") ?: ""
        val icon = next.getString("icon") ?: ""
        val year = next.getInteger("year") ?: 0
        val month = next.getInteger("month") ?: 0
        val day = next.getInteger("day") ?: 0
        val hour = next.getInteger("hour") ?: 0
        val minute = next.getInteger("minute") ?: 0

        var diffDays = 0
        // Any missing or zero date part skips the day count, leaving diffDays at 0.
        if (year > 0 && month > 0 && day > 0) {
            val todayCal = java.util.Calendar.getInstance()
            todayCal.set(java.util.Calendar.HOUR_OF_DAY, 0)
            todayCal.set(java.util.Calendar.MINUTE, 0)
            todayCal.set(java.util.Calendar.SECOND, 0)
            todayCal.set(java.util.Calendar.MILLISECOND, 0)

            val saleCal = java.util.Calendar.getInstance()
            saleCal.set(java.util.Calendar.YEAR, year)
            // Calendar months are zero-based, while the JSON month is 1-based.
            saleCal.set(java.util.Calendar.MONTH, month - 1)
            saleCal.set(java.util.Calendar.DAY_OF_MONTH, day)
            saleCal.set(java.util.Calendar.HOUR_OF_DAY, 0)
            saleCal.set(java.util.Calendar.MINUTE, 0)
            saleCal.set(java.util.Calendar.SECOND, 0)
            saleCal.set(java.util.Calendar.MILLISECOND, 0)

            // Both calendars are set to local midnight, so this counts whole calendar days. A sale
            // two days from today gives 2 wherever the current time of day falls. Rounding keeps a
            // 23- or 25-hour day at a daylight-saving change counted as one.
            diffDays = Math.round((saleCal.timeInMillis - todayCal.timeInMillis).toDouble() / (24 * 60 * 60 * 1000)).toInt()
            // A sale date in the past is clamped to 0, so it is treated the same as today.
            if (diffDays < 0) diffDays = 0
        }

        val nowYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        val hh = String.format("%02d", hour)
        val mm = String.format("%02d", minute)
        // The year is shown only when it differs from the current year. For example, month 3, day
        // 5, hour 9, minute 5 in the current year gives "3.5 09:05" followed by the suffix. Hour
        // and minute are zero-padded, while month and day are not.
        val releaseTimeText = if (year != nowYear) {
            "$year.$month.$day $hh:$mm 开抢"
        } else {
            "$month.$day $hh:$mm 开抢"
        }

        views.setTextViewText(R.id.tv_title, title)
        views.setTextViewText(R.id.tv_channel, channel)
        views.setTextViewText(R.id.tv_remark, remark)
        views.setTextViewText(R.id.tv_release_time, releaseTimeText)

        views.setTextColor(R.id.tv_title, if (isDark) Color.WHITE else Color.parseColor("#0A0B0D"))
        views.setTextColor(R.id.tv_channel, if (isDark) withAlpha(Color.WHITE, 80) else withAlpha(Color.parseColor("#1F2536"), 80))
        views.setTextColor(R.id.tv_remark, if (isDark) withAlpha(Color.WHITE, 80) else withAlpha(Color.parseColor("#1F2536"), 80))
        views.setTextColor(R.id.tv_release_time, if (isDark) withAlpha(Color.WHITE, 90) else withAlpha(Color.parseColor("#1F2536"), 90))

        // The badge shows only for 0 to 3 days. 0 gives the same-day text, 1 to 3 give the
        // countdown text, and 4 or more hide it. A release with no date also lands on 0 and shows
        // the same-day text.
        val daysText = if (diffDays > 0) "还有${diffDays}天" else "今日开票"
        if (diffDays in 0..3) {
            views.setTextViewText(R.id.tv_days_left, daysText)
            views.setViewVisibility(R.id.tv_days_left, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.tv_days_left, View.GONE)
        }
        // The badge background follows the theme even when the badge is hidden, so it is already
        // correct when it next appears.
        views.setInt(
            R.id.tv_days_left,
            "setBackgroundResource",
            if (isDark) R.drawable.bg_ticket_badge_dark else R.drawable.bg_ticket_badge
        )

        // An empty URL leaves iv_cover with whatever the layout supplies. No placeholder is set
        // here.
        if (coverImage.isNotEmpty()) {
            val bmpCover = ImageLoader.loadScaledBitmapFromCache(context, coverImage, 95, 128)
            if (bmpCover != null) {
                views.setImageViewBitmap(R.id.iv_cover, bmpCover)
            } else {
                // On success the whole widget is rebuilt through updateAppWidget rather than
                // patching this views object. A failed load changes nothing, so the cover stays as
                // the layout left it.
                ImageLoader.loadScaledBitmapAsync(context, coverImage, 95, 128) { bitmap ->
                    if (bitmap != null) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }

        if (icon.isNotEmpty()) {
            // The icon view is shown before its bitmap is known. If loading fails, the callback
            // below hides it again.
            views.setViewVisibility(R.id.iv_channel_icon, View.VISIBLE)
            val bmpIcon = ImageLoader.loadScaledBitmapFromCache(context, icon, 12, 12)
            if (bmpIcon != null) {
                views.setImageViewBitmap(R.id.iv_channel_icon, bmpIcon)
            } else {
                ImageLoader.loadScaledBitmapAsync(context, icon, 12, 12) { bitmap ->
                    if (bitmap != null) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    } else {
                        // On failure the callback hides the icon on the same RemoteViews built in
                        // this pass and pushes it as-is.
                        views.setViewVisibility(R.id.iv_channel_icon, View.GONE)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                }
            }
        } else {
            views.setViewVisibility(R.id.iv_channel_icon, View.GONE)
        }
    }

    /**
     * Fills at most four slots split across two columns. The left column takes the extra item when
     * the count is odd.
     */
    private fun bindHotTicketList(
        views: RemoteViews,
        hotList: JSONArray,
        isDark: Boolean
    ) {
        // Groups the view ids of one slot so both columns can index slots 0 to 3 from a single
        // list.
        data class HotItemIds(
            val root: Int,
            val index: Int,
            val title: Int,
            val clazz: Int,
            val time: Int
        )

        val count = Math.min(hotList.size, 4)
        // Rounds up. A count of 3 gives 2 left and 1 right, a count of 1 gives 1 left and 0 right,
        // and a count of 4 gives 2 and 2.
        val leftCount = (count + 1) / 2
        val rightCount = count - leftCount

        val itemIds = listOf(
            HotItemIds(R.id.hot_item_1, R.id.tv_hot_index_1, R.id.tv_hot_title_1, R.id.tv_hot_clazz_1, R.id.tv_hot_time_1),
            HotItemIds(R.id.hot_item_2, R.id.tv_hot_index_2, R.id.tv_hot_title_2, R.id.tv_hot_clazz_2, R.id.tv_hot_time_2),
            HotItemIds(R.id.hot_item_3, R.id.tv_hot_index_3, R.id.tv_hot_title_3, R.id.tv_hot_clazz_3, R.id.tv_hot_time_3),
            HotItemIds(R.id.hot_item_4, R.id.tv_hot_index_4, R.id.tv_hot_title_4, R.id.tv_hot_clazz_4, R.id.tv_hot_time_4)
        )

        // Bind left column (items 1-2)
        val textColor = Color.parseColor("#0A0B0D")
        for (i in 0 until 2) {
            if (i < leftCount) {
                val item = hotList.getJSONObject(i)
                val ids = itemIds[i]
                views.setViewVisibility(ids.root, View.VISIBLE)
                // The index label is 1-based, so slots 1 and 2 read "1" and "2".
                views.setTextViewText(ids.index, (i + 1).toString())
                views.setTextViewText(ids.title, item.getString("title") ?: "")
                views.setTextViewText(ids.clazz, item.getString("clazz") ?: "")
                val dateStr = item.getString("date") ?: ""
                // Reads "time" first and then "Time". Both missing gives an empty time, so the
                // label becomes the date followed by a space.
                val timeStr = item.getString("time") ?: item.getString("Time") ?: ""
                views.setTextViewText(ids.time, "$dateStr $timeStr")

                for (tid in listOf(ids.index, ids.title, ids.clazz, ids.time)) {
                    views.setTextColor(tid, if (isDark) Color.WHITE else withAlpha(textColor, 80))
                }
            } else {
                views.setViewVisibility(itemIds[i].root, View.GONE)
            }
        }

        // Bind right column (items 3-4)
        if (rightCount > 0) {
            views.setViewVisibility(R.id.ll_hot_right, View.VISIBLE)
            for (i in 0 until 2) {
                // Right-column data continues after the left items. With count 3, the single right
                // slot reads index 2 and shows label "3".
                val dataIdx = leftCount + i
                if (i < rightCount) {
                    val item = hotList.getJSONObject(dataIdx)
                    val ids = itemIds[i + 2]
                    views.setViewVisibility(ids.root, View.VISIBLE)
                    views.setTextViewText(ids.index, (dataIdx + 1).toString())
                    views.setTextViewText(ids.title, item.getString("title") ?: "")
                    views.setTextViewText(ids.clazz, item.getString("clazz") ?: "")
                    val dateStr = item.getString("date") ?: ""
                    val timeStr = item.getString("time") ?: item.getString("Time") ?: ""
                    views.setTextViewText(ids.time, "$dateStr $timeStr")

                    for (tid in listOf(ids.index, ids.title, ids.clazz, ids.time)) {
                        views.setTextColor(tid, if (isDark) Color.WHITE else withAlpha(textColor, 80))
                    }
                } else {
                    // Unused right slots are hidden so a three-item list leaves slot 4 empty.
                    views.setViewVisibility(itemIds[i + 2].root, View.GONE)
                }
            }
        } else {
            views.setViewVisibility(R.id.ll_hot_right, View.GONE)
        }
    }
}
