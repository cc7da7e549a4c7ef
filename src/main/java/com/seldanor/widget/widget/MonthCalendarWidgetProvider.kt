/*
 * Builds a Monday-first month calendar for each widget instance as RemoteViews, with one row view
 * per week filled with day cells, and pushes the result through AppWidgetManager. Each render
 * reads the "month" data object once. It applies theme colours and the background, sets the login
 * or VIP entry points, and marks performance dates only for a logged-in VIP. Background and cell
 * images that are not cached load asynchronously, and their callbacks go through scheduleUpdate.
 * That method debounces per widget ID on a main-thread Handler, while updateAppWidget throttles
 * these callback renders with a per-ID timestamp map kept in the companion object.
 */
package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import androidx.core.graphics.toColorInt

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.seldanor.widget.util.DayCellHelper
import com.seldanor.widget.util.ImageLoader
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.util.WidgetHelper
import com.seldanor.widget.util.setBackgroundResource
import com.seldanor.widget.util.withAlpha

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import uts.sdk.modules.utsSeldanorWidget.R

/*
 * 桌面 Widget - 月视图日历
 * 使用 RemoteViews 实现桌面 Widget，按周组织日期，每一周一个子 RemoteViews
 */
/**
 * 月历Widget Provider
 * 显示月视图日历，支持演出日期标记
 */
class MonthCalendarWidgetProvider : AppWidgetProvider() {

	override fun onUpdate(
		context: Context,
		appWidgetManager: AppWidgetManager,
		appWidgetIds: IntArray
	) {
		// Each ID is rendered as a direct update, so it skips the throttle and clears that ID's
		// last-update timestamp.
		for (appWidgetId in appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId)
		}
	}

	/**
	 * 获取颜色值
	 */
	private fun getColor(context: Context, resId: Int): Int {
		// Resolves the colour without a theme; it is used only for the login label's secondary
		// text colour.
		return context.resources.getColor(resId)
	}

	/**
	 * The companion holds the throttle and debounce state, so it is shared by all provider
	 * instances in the process and keyed by widget ID.
	 */
	companion object {
		// 最小更新间隔（毫秒）：500ms
		private const val MIN_UPDATE_INTERVAL = 500L
		
		// 存储每个widget ID的最后更新时间戳
		private val lastUpdateTimeMap = ConcurrentHashMap<Int, Long>()
		
		// 使用主线程的Handler来调度延迟更新
		private val updateHandler = Handler(Looper.getMainLooper())
		/**
		 * Holds at most one queued Runnable per widget ID, so a newer request can cancel the older
		 * one with removeCallbacks.
		 */
		private val pendingUpdates = ConcurrentHashMap<Int, Runnable>()
	}

	/**
	 * 调度更新，使用Handler.postDelayed()防抖以避免重复更新
	 * 自动替换待处理的更新以确保来自异步回调的最新图片
	 */
	private fun scheduleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
		// 移除此widget的待处理更新
		pendingUpdates[appWidgetId]?.let { runnable ->
			updateHandler.removeCallbacks(runnable)
		}
		
		// 使用防抖间隔调度新的更新
		val runnable = Runnable {
			// The entry is removed before rendering, so a callback fired during this render queues
			// a fresh Runnable instead of cancelling one that has already run.
			pendingUpdates.remove(appWidgetId)
			updateAppWidget(context, appWidgetManager, appWidgetId, isAsyncCallback = true)
		}
		pendingUpdates[appWidgetId] = runnable
		// Example: callbacks at 0 ms, 200 ms and 350 ms leave only the last Runnable, which runs
		// at about 850 ms.
		updateHandler.postDelayed(runnable, MIN_UPDATE_INTERVAL)
	}

	/**
	 * 更新单个widget实例
	 * @param isAsyncCallback 如果为true，表示来自异步图片加载回调，应遵守节流限制
	 *                        如果为false，表示直接更新（onUpdate/系统调用），应该是实时的
	 */
	private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isAsyncCallback: Boolean = false) {
		// 仅对异步回调节流（来自ImageLoader）- 如果更新过于频繁则跳过
		// 直接更新（onUpdate、手动调用）应该是实时的，不被节流
		if (isAsyncCallback) {
			// The 0L default means a widget with no throttled render yet, or one whose entry a
			// direct update removed, always passes the check.
			val lastUpdateTime = lastUpdateTimeMap[appWidgetId] ?: 0L
			val currentTime = System.currentTimeMillis()
			// Example: last render at 10,000 ms and a callback render at 10,300 ms gives 300 <
			// 500, so it returns without pushing views.
			if (currentTime - lastUpdateTime < MIN_UPDATE_INTERVAL) {
				// 跳过此图片加载器发起的更新 - 下一个对该widget的更新将更新
				return
			}
			// 开始新的更新，记录时间
			lastUpdateTimeMap[appWidgetId] = currentTime
		} else {
			// 直接更新 - 绕过节流，应立即执行
			// 清除该widget的上次更新时间
			lastUpdateTimeMap.remove(appWidgetId)
		}
		
		// A new RemoteViews is built on each render and replaces the previous one when pushed, so
		// every state the widget needs is set again below.
		val views = RemoteViews(context.packageName, R.layout.widget_month_calendar)

		// 一次性读取月历数据
		val data = WidgetDataManager.readWidgetDataObject(context, "month")

		// 背景图片地址与深色模式
		val backgroundUrl = data?.getString("backgroundUrl")
		val hasBackgroundUrl = !backgroundUrl.isNullOrEmpty()
		val isDark = WidgetDataManager.isDarkMode(context, data)
		// When a background URL exists, changeThemeViews leaves ll_widget alone, so the layout's
		// own image shows until the bitmap is in the cache.
		changeThemeViews(hasBackgroundUrl, isDark, data, context, views)
		
		// 从URL异步加载并设置背景图片
		if (hasBackgroundUrl) {
			// A cache hit is drawn now. On a miss, a successful load schedules a debounced
			// re-render of this widget, and a null bitmap schedules nothing.
			val cachedBitmap = ImageLoader.loadBitmapFromCache(context, backgroundUrl ?: "")
			if (cachedBitmap != null) {
				views.setImageViewBitmap(R.id.ll_widget, cachedBitmap)
			} else {
				// 使用回调使用ImageLoader加载图片
				ImageLoader.loadBitmapAsync(context, backgroundUrl ?: "") { bitmap ->
					if (bitmap != null) {
						// 图片加载成功后使用防抖更新
						scheduleUpdate(context, appWidgetManager, appWidgetId)
					}
				}
			}
		}
		
		val isLogin = WidgetDataManager.isLogin(context)
		val isVip = data?.getBoolean("isVip") ?: false
		// Performance dates are read only for a logged-in VIP; otherwise the lookup map stays
		// empty and no cell is marked.
		val performanceDates: JSONArray? = if (isLogin && isVip && data != null) {
			data.getJSONArray("performanceDates")
		} else {
			null
		}
		// 如果已登录且是VIP会员，隐藏登录配置
		if (isLogin && isVip) {
			views.setViewVisibility(R.id.fl_login, android.view.View.INVISIBLE)
		} else {
			views.setViewVisibility(R.id.fl_login, android.view.View.VISIBLE)
		}

		// 如果未登录，显示"登录/注册"按钮
		var linkUrl = "seldanor://widget/login"
		// Logged out gives the login link. Logged in but not VIP gives the VIP link. A logged-in
		// VIP keeps the layout's tv_login text while fl_login is invisible.
		if (!isLogin) {
			views.setTextViewText(R.id.tv_login, "登录/注册")
		} else if (!isVip) {
			// 已登录但不是VIP，显示"开通会员"并跳转到开通会员页面
			views.setTextViewText(R.id.tv_login, "开通会员")
			linkUrl = "seldanor://widget/vip"
		}

		// 点击"登录/注册"按钮时跳转到相应页面
		views.setOnClickPendingIntent(
				R.id.fl_login,
				WidgetHelper.createWidgetPendingIntent(context, linkUrl)
			)

		// Only logged-out or non-VIP users also get the content area routed to the same login or
		// VIP link.
		if (!isLogin || !isVip) {
			views.setOnClickPendingIntent(
				R.id.rl_content,
				WidgetHelper.createWidgetPendingIntent(context, linkUrl)
			)
		}

		// 使用当前年月
		val calendar = Calendar.getInstance()

		// 设置月份标题
		val dateFormat = SimpleDateFormat("yyyy年MM月", Locale.getDefault())
		val year = calendar.get(Calendar.YEAR)
		val month = calendar.get(Calendar.MONTH)
		val monthText = dateFormat.format(calendar.time)
		views.setTextViewText(R.id.tv_month, monthText)

		// 清空现有的日期视图
		views.removeAllViews(R.id.calendar_grid)

		// 创建日历实例用于计算
		val monthCalendar = Calendar.getInstance()
		monthCalendar.set(Calendar.YEAR, year)
		monthCalendar.set(Calendar.MONTH, month)
		// Pins the first day of the current month so DAY_OF_WEEK gives the leading offset. For
		// example, a month starting on Sunday maps to 6 blank cells and one starting on Monday
		// maps to 0.
		monthCalendar.set(Calendar.DATE, 1)

		// 获取该月第一天是周几（1=周日, 2=周一, ..., 7=周六）
		var firstDayOfWeek = monthCalendar.get(Calendar.DAY_OF_WEEK)
		// 转换为周一开始的索引（0=周一, 1=周二, ..., 6=周日）
		firstDayOfWeek = if (firstDayOfWeek == Calendar.SUNDAY) 6 else firstDayOfWeek - 2

		// 获取该月的总天数
		val daysInMonth = monthCalendar.getActualMaximum(Calendar.DATE)

		// 获取今天的日期信息
		val today = Calendar.getInstance()

		// 创建演出日期集合用于快速查找
		// 如果未登录或不是VIP会员，跳过演出日期查询
		val performanceDateMap = mutableMapOf<String, JSONObject>()
		if (performanceDates != null) {
			// Keys are unpadded "year-month-day" with a 1-based month, matching the key built for
			// each cell. Entries missing any field are skipped, and a later duplicate overwrites
			// an earlier one.
			for (i in 0..<performanceDates.size) {
				val dateInfo = performanceDates.getJSONObject(i)
				val y = dateInfo.getInteger("year")
				val m = dateInfo.getInteger("month")
				val d = dateInfo.getInteger("day")
				if (y != null && m != null && d != null) {
					val key = "$y-$m-$d"
					performanceDateMap[key] = dateInfo
				}
			}
		}

		// 计算需要多少行（每周一行）
		val totalDays = firstDayOfWeek + daysInMonth
		// Example: an offset of 6 with 31 days gives (37 + 6) / 7 = 6 rows; an offset of 0 with 28
		// days gives (28 + 6) / 7 = 4 rows.
		val weekCount = (totalDays + 6) / 7 // 向上取整

		var currentDay = 1

		for (week in 0..<weekCount) {
			val weekRemoteViews = RemoteViews(context.packageName, R.layout.item_month_row)

			for (dayOfWeek in 0..6) {
				val index = week * 7 + dayOfWeek

				val dayViews: RemoteViews
				// Cells before the offset and after the last day fall to the blank branch, so
				// currentDay advances only on real days.
				if (index >= firstDayOfWeek && currentDay <= daysInMonth) {
					val dateStr = "$year-${month + 1}-$currentDay"
					val dayData: JSONObject? = performanceDateMap[dateStr]

					// These settings come from the same data each time and are re-read for every
					// day cell.
					val cellBgMode = data?.getInteger("cellBgMode") ?: 0
					// An unreadable colour falls back to its default rather than aborting the update.
					val defaultBgColor = data?.getString("dateBgColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() }
						?: Color.parseColor("#0D000000")
					val bgLineColor = data?.getString("bgLineColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() }
						?: context.getColor(R.color.seldanor_red)

					// With no readable custom colour, text is white in dark mode and grey
					// otherwise.
					val dateTextColor = data?.getString("dateTextColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() }
						?: Color.parseColor(if (isDark) "#FFFFFF" else "#999999")

					// The cell's image callback reuses the debounced path, so several posters
					// finishing close together cause one re-render.
					val (resultView, _) = DayCellHelper.createDayCell(
						context = context,
						dayOfMonth = currentDay,
						year = year,
						month = month + 1,
						today = today,
						cellBgMode = cellBgMode,
						dateBgColor = defaultBgColor,
						bgLineColor = bgLineColor,
						numColor = dateTextColor,
						dayData = dayData,
						onImageLoadNeeded = {
							scheduleUpdate(context, appWidgetManager, appWidgetId)
						}
					)
					dayViews = resultView
					currentDay++
				} else {
					// Blank cells still use the day layout, so each row always gets seven
					// children.
					dayViews = RemoteViews(context.packageName, R.layout.item_month_day)
					dayViews.setTextViewText(R.id.day_text, "")
					dayViews.setBackgroundResource(R.id.day_root, android.R.color.transparent)
					dayViews.setViewVisibility(R.id.day_poster_container, android.view.View.GONE)
					dayViews.setViewVisibility(R.id.day_text, android.view.View.GONE)
				}

				weekRemoteViews.addView(R.id.row_container, dayViews)
			}

			views.addView(R.id.calendar_grid, weekRemoteViews)
		}

		// 设置点击事件：点击整个日历区域跳转到日历页面
		val defaultPendingIntent = WidgetHelper.createWidgetPendingIntent(
			context,
			"seldanor://widget/calendar"
		)
		// The whole grid opens the calendar link in every login state, while fl_login carries the
		// login or VIP link for users who are logged out or not VIP.
		views.setOnClickPendingIntent(R.id.calendar_grid, defaultPendingIntent)

		// 更新Widget
		appWidgetManager.updateAppWidget(appWidgetId, views)

	}

	/**
	 * Sets light or dark drawables, icons and text colours. A readable custom colour from data
	 * wins over the default, and the default background is set only when there is no URL.
	 */
	private fun changeThemeViews(hasBackgroundUrl: Boolean, isDarkMode: Boolean, data: JSONObject?, context: Context, views: RemoteViews) {
		views.setBackgroundResource(R.id.fl_login, if (isDarkMode) R.drawable.bg_signin_dark else R.drawable.bg_signin)
		views.setBackgroundResource(R.id.fl_login_c, if (isDarkMode) R.drawable.bg_signin_c_dark else R.drawable.bg_signin_c)
		views.setTextColor(R.id.tv_login, if (isDarkMode) Color.WHITE.withAlpha(90) else getColor(context, R.color.seldanor_text_secondary))

		// map view ids to icon resources for light and dark
				val iconMap = mapOf(
					R.id.logo to (R.mipmap.icon_logo_light to R.mipmap.icon_logo_dark),
				)
				// Each entry pairs a view ID with its light and dark icon, so adding an entry
				// extends the theme switch.
				iconMap.forEach { (id, pair) ->
					val (lightRes, darkRes) = pair
					views.setImageViewResource(id, if (isDarkMode) darkRes else lightRes)
				}

		// 年月颜色
		// A null or unreadable colour takes the dark or light default, as a missing one does.
		views.setTextColor(R.id.tv_month, data?.getString("yearIconColor")?.let { runCatching { it.toColorInt() }.getOrNull() } ?: if (isDarkMode) Color.WHITE else context.getColor(R.color.seldanor_text_primary))

		// One colour is applied to all seven weekday headers.
		val weekColor = data?.getString("weekColor")?.let { runCatching { it.toColorInt() }.getOrNull() } ?: if (isDarkMode) Color.WHITE else context.getColor(R.color.seldanor_text_primary)
		val textViewIds = arrayOf(
			R.id.tv_week_1,
			R.id.tv_week_2,
			R.id.tv_week_3,
			R.id.tv_week_4,
			R.id.tv_week_5,
			R.id.tv_week_6,
			R.id.tv_week_7
		)

		textViewIds.forEach { id ->
			views.setTextColor(id, weekColor)
		}

		if(!hasBackgroundUrl){
			views.setImageViewResource(R.id.ll_widget, if (isDarkMode) R.mipmap.month_bg_dark else R.mipmap.month_vip_bg)
		}


	}

}
