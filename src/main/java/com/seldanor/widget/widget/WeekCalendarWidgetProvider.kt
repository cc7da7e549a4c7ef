/*
 * Builds and pushes the week-calendar home-screen widget. It reads the "week" data object, applies
 * dark or light theme resources, sets the background, login overlay and month title, and fills a
 * container with seven day cells from Monday to Sunday. Schedule entries are matched to cells by a
 * year-month-day key, and only while logged in. When a background or cell image is not ready, an
 * asynchronous load later calls scheduleUpdate. The shared companion maps then debounce and
 * throttle these follow-up rebuilds for each appWidgetId.
 */
package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews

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

/**
 * 周历小组件提供者
 * 显示本周七天的日期格子，以及登录和日历的点击事件
 */
class WeekCalendarWidgetProvider : AppWidgetProvider() {

	companion object {
		/**
		 * This 500 ms is both the debounce delay in scheduleUpdate and the throttle window in
		 * updateAppWidget.
		 */
		private const val MIN_UPDATE_INTERVAL = 500L

		// 记录每个 widget 的上次更新时间，用于节流
		private val lastUpdateTimeMap = ConcurrentHashMap<Int, Long>()

		/**
		 * Delayed rebuilds are posted to the main looper, so they run on the main thread whatever
		 * thread the image callback came from.
		 */
		private val updateHandler = Handler(Looper.getMainLooper())

		// 存储每个 appWidgetId 的待执行更新任务，用于防抖
		private val pendingUpdates = ConcurrentHashMap<Int, Runnable>()
	}

	/**
	 * Host-driven updates take the non-async path, which clears the throttle timestamp so they are
	 * never skipped.
	 */
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		for (appWidgetId in appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId)
		}
	}

	/**
	 * 调度更新（带防抖）
	 * 对于异步加载完成后的更新，使用延迟执行，合并多次更新
	 */
	private fun scheduleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
		// 取消之前的更新任务
		pendingUpdates[appWidgetId]?.let {
			// Cancelling the pending runnable means a burst of load callbacks within 500 ms of
			// each other ends in a single rebuild.
			updateHandler.removeCallbacks(it)
		}

		// 创建新的更新任务，延迟执行以合并多次更新
		val updateRunnable = Runnable {
			// The entry is removed before rebuilding, so the map only holds runnables that are
			// still waiting.
			pendingUpdates.remove(appWidgetId)
			updateAppWidget(context, appWidgetManager, appWidgetId, isAsyncCallback = true)
		}

		// 存储并延迟执行
		pendingUpdates[appWidgetId] = updateRunnable
		updateHandler.postDelayed(updateRunnable, MIN_UPDATE_INTERVAL)
	}

	/**
	 * 获取颜色值（兼容方法）
	 */
	private fun getColor(context: Context, resId: Int): Int {
		// The single-argument Resources.getColor resolves the colour without any theme.
		return context.resources.getColor(resId)
	}

	/**
	 * Each call rebuilds the whole RemoteViews from the stored data. The async flag is only set by
	 * the debounced runnable.
	 */
	private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isAsyncCallback: Boolean = false) {
		// 节流处理：如果是异步回调，检查时间间隔
		if (isAsyncCallback) {
			// With no recorded time the default of 0 lets the first async rebuild for a widget
			// through.
			val lastTime = lastUpdateTimeMap[appWidgetId] ?: 0L
			val currentTime = System.currentTimeMillis()
			// 如果距离上次更新时间小于最小间隔，则跳过本次更新
			if (currentTime - lastTime < MIN_UPDATE_INTERVAL) {
				return
			}
			// The time is recorded only when an async rebuild goes ahead, so a skipped one does
			// not extend the window.
			lastUpdateTimeMap[appWidgetId] = currentTime
		} else {
			// 非异步回调，重置时间戳，允许立即更新
			lastUpdateTimeMap.remove(appWidgetId)
		}

		// A new RemoteViews is built each time, so every view state the widget shows must be set
		// again below.
		val views = RemoteViews(context.packageName, R.layout.widget_week_calendar)
		// 读取数据
		val allData = WidgetDataManager.readWidgetDataObject(context, "week")
		val backgroundUrl = allData?.getString("backgroundUrl")
		val hasBackgroundUrl = !backgroundUrl.isNullOrEmpty()
		// 统一检测深色模式（只调用一次）
		val isDarkMode = WidgetDataManager.isDarkMode(context, allData)

		// The theme is applied before the background step, so a cached bitmap set on ll_widget
		// below replaces any default image chosen there.
		changeThemeViews(hasBackgroundUrl, isDarkMode, allData, context, views)

		// 加载背景图片（优先从缓存读取）
		if (!backgroundUrl.isNullOrEmpty()) {
			// On a cache miss nothing is set on ll_widget in this pass, because changeThemeViews
			// also skips the default when a URL exists. The image appears after the scheduled
			// rebuild.
			val bitmap = ImageLoader.loadBitmapFromCache(context, backgroundUrl)
			if (bitmap != null) {
				views.setImageViewBitmap(R.id.ll_widget, bitmap)
			} else {
				// 如果缓存中没有，异步加载
				// 加载完成后使用防抖更新，避免频繁更新导致闪烁
				ImageLoader.loadBitmapAsync(context, backgroundUrl) { loadedBitmap ->
					if (loadedBitmap != null) {
						// A failed load (null bitmap) schedules nothing, so the widget keeps its
						// current look.
						scheduleUpdate(context, appWidgetManager, appWidgetId)
					}
				}
			}
		}

		// 检查登录状态
		val isLoggedIn = WidgetDataManager.isLogin(context)

		// 更新UI
		// 设置登录/未登录状态
		views.setViewVisibility(R.id.fl_login, if (isLoggedIn) View.INVISIBLE else View.VISIBLE)

		// 设置登录按钮点击事件
		val loginPendingIntent = WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/login")
		views.setOnClickPendingIntent(R.id.fl_login, loginPendingIntent)

		// 如果未登录，整个content都可以点击登录
		if (!isLoggedIn) {
			// While logged in, no click intent is set on rl_content in this build.
			views.setOnClickPendingIntent(R.id.rl_content, WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/login"))
		}

		// 获取当前日期信息
		val calendar = Calendar.getInstance()
		// The month title uses the device default locale, formatted with the year and month
		// pattern.
		val dateFormat = SimpleDateFormat("yyyy年MM月", Locale.getDefault())

		// 显示年月
		views.setTextViewText(R.id.tv_month, dateFormat.format(calendar.time))

		// 清空周日历容器
		views.removeAllViews(R.id.week_container)

		// 计算当前周的日期（从本周一开始）
		val weekCalendar = calendar.clone() as Calendar
		// 设置到本周一（周一是新的一周开始，索引为0）
		// Calendar.DAY_OF_WEEK: 1=周日, 2=周一, 3=周二, ..., 7=周六
		// 动态计算到周一的天数：(currentDayOfWeek + 5) % 7 得到的是距离本周一的天数
		val currentDayOfWeek = weekCalendar.get(Calendar.DAY_OF_WEEK)
		// Worked examples: Sunday (1) gives (1+5)%7 = 6 days back, Monday (2) gives 0, and
		// Saturday (7) gives 12%7 = 5.
		val daysToMonday = (currentDayOfWeek + 5) % 7 // 计算到本周一的天数（1-6天前，或今天）
		weekCalendar.add(Calendar.DAY_OF_MONTH, -daysToMonday)

		// 获取今天的日期（用于判断）
		val today = Calendar.getInstance()

		// 获取已登录状态下有日程的日期列表（只有登录后才显示日程）
		val weekDates = if (isLoggedIn && allData != null) {
			allData.getJSONArray("weekDates")
		} else {
			null
		}
		// Keys are unpadded year-month-day strings, so month 3 day 5 ends in "-3-5". Items missing
		// any part are dropped, and a duplicate key keeps the later item.
		val datesMap = mutableMapOf<String, JSONObject>()
		weekDates?.let {
			for (i in 0 until it.size) {
				val dateItem = it.getJSONObject(i)
				val year = dateItem.getInteger("year")
				val month = dateItem.getInteger("month")
				val day = dateItem.getInteger("day")
				if (year != null && month != null && day != null) {
					val key = "${year}-${month}-${day}"
					datesMap[key] = dateItem
				}
			}
		}

		// 读取自定义配置（从小组件数据中读取）
		val cellBgMode = allData?.getInteger("cellBgMode") ?: 1
		// Color.parseColor throws on a malformed string, which would abort this whole update, so an
		// unreadable colour falls back to its default. The same applies to the other colour fields.
		val cellBgColor = allData?.getString("dateBgColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.parseColor("#0D000000")
		val lineColor = allData?.getString("bgLineColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: getColor(context,R.color.seldanor_red)
		// A readable configured colour always wins over the dark or light default.
		val dateTextColor = allData?.getString("dateTextColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.parseColor(if (isDarkMode) "#FFFFFF" else "#999999")

		// 按顺序显示周的每一天（周一到周日），使用weekCalendar的日期
		for (i in 0 until 7) {
			// Each cell clones the Monday calendar so weekCalendar is never moved. add() rolls
			// over month and year ends.
			val cellCalendar = weekCalendar.clone() as Calendar
			cellCalendar.add(Calendar.DAY_OF_MONTH, i)

			val day = cellCalendar.get(Calendar.DAY_OF_MONTH)
			val cellYear = cellCalendar.get(Calendar.YEAR)
			// Calendar.MONTH is zero-based, so 1 is added to build keys with months 1 to 12, the
			// same form as the datesMap keys.
			val cellMonth = cellCalendar.get(Calendar.MONTH) + 1
			// A date with no entry, or any date while logged out, passes null as dayData.
			val dateItem = datesMap["${cellYear}-${cellMonth}-${day}"]

			// 使用工具类创建日期格子
			val (dayCell, _) = DayCellHelper.createDayCell(
				context = context,
				dayOfMonth = day,
				year = cellYear,
				month = cellMonth,
				today = today,
				cellBgMode = cellBgMode,
				dateBgColor = cellBgColor,
				bgLineColor = lineColor,
				numColor = dateTextColor,
				dayData = dateItem,
				onImageLoadNeeded = {
					// 使用防抖更新，延迟批量更新，避免频繁更新导致闪烁
					scheduleUpdate(context, appWidgetManager, appWidgetId)
				}
			)

			// 添加到周日历容器
			views.addView(R.id.week_container, dayCell)
		}

		// 设置周日历容器的点击事件（日历主页）
		val calendarPendingIntent = WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/calendar")
		// The calendar intent is attached to the container that now holds the seven cells.
		views.setOnClickPendingIntent(R.id.week_container, calendarPendingIntent)

		// 更新小组件
		appWidgetManager.updateAppWidget(appWidgetId, views)
	}

	/**
	 * Sets only theme-dependent colours and images. The default background is chosen only when no
	 * background URL is configured.
	 */
	private fun changeThemeViews(
		hasBackgroundUrl: Boolean,
		isDarkMode: Boolean,
		allData: JSONObject?,
		context: Context,
		views: RemoteViews
	) {
		if (isDarkMode) {
			views.setBackgroundResource(R.id.fl_login, R.drawable.bg_signin_dark)
			views.setBackgroundResource(R.id.fl_login_c, R.drawable.bg_signin_c_dark)
			views.setTextColor(R.id.tv_login, withAlpha(Color.WHITE, 90))
		} else {
			views.setBackgroundResource(R.id.fl_login, R.drawable.bg_signin)
			views.setBackgroundResource(R.id.fl_login_c, R.drawable.bg_signin_c)
			views.setTextColor(R.id.tv_login, getColor(context, R.color.seldanor_text_secondary))
		}
		// 设置主题相关图片
		val themeImages = mapOf(
			R.id.logo to Pair(R.mipmap.icon_logo_light, R.mipmap.icon_logo_dark),
		)
		// Each pair holds the light resource first and the dark resource second.
		themeImages.forEach { (viewId, resources) ->
			views.setImageViewResource(viewId, if (isDarkMode) resources.second else resources.first)
		}

		// 设置文字颜色
		// A null or unreadable colour takes the dark or light default, as a missing one does.
		val yearIconColor = allData?.getString("yearIconColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: run {
			if (isDarkMode) Color.WHITE else getColor(context, R.color.seldanor_text_primary)
		}
		// A readable yearIconColor overrides the theme default for the month title.
		views.setTextColor(R.id.tv_month, yearIconColor)

		val weekColor = allData?.getString("weekColor")?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: run {
			if (isDarkMode) Color.WHITE else getColor(context, R.color.seldanor_text_primary)
		}
		// All seven weekday labels share one colour.
		listOf(R.id.tv_week_1, R.id.tv_week_2, R.id.tv_week_3, R.id.tv_week_4, R.id.tv_week_5, R.id.tv_week_6, R.id.tv_week_7).forEach { weekViewId ->
			views.setTextColor(weekViewId, weekColor)
		}
		views.setImageViewResource(R.id.iv_week, if (isDarkMode) R.mipmap.week_show_dark else R.mipmap.week_show)

		// With a URL, ll_widget is left for the caller's bitmap, even while that bitmap is still
		// loading.
		if (!hasBackgroundUrl) {
			views.setImageViewResource(R.id.ll_widget, if (isDarkMode) R.mipmap.mine_bg_dark else R.mipmap.mine_bg)
		}
	}
}
