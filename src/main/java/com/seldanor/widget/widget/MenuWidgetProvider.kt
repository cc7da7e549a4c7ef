package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.util.WidgetHelper
import com.seldanor.widget.util.appendQueryParams
import uts.sdk.modules.utsSeldanorWidget.R

/**
 * 菜单小组件
 * 展示搜索栏以及日历、剧场、已购、折扣入口，支持夜间模式
 */
class MenuWidgetProvider : AppWidgetProvider() {

	/**
	 * The system passes every placed instance of this widget, and each is rebuilt the same way
	 * because all of them read the one shared "menu" data file.
	 */
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		for (appWidgetId in appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId)
		}
	}

	private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
		// This is null when neither the external file nor the bundled default could be read, or
		// when the data lacks a "data" object; the code below then uses the light theme and the
		// default text.
		val widgetData = WidgetDataManager.readWidgetDataObject(context, "menu")
		
		val views = RemoteViews(context.packageName, R.layout.widget_menu)
		
		// 检查是否夜间模式（复用公共方法）
		val isDark = WidgetDataManager.isDarkMode(context, widgetData)

		// Falls back to the built-in placeholder when there is no data or it has no
		// searchPlaceholder.
		var searchPlaceholder = widgetData?.getString("searchPlaceholder") ?: "搜索演出、剧目、演员"
		// setInt with "setBackgroundResource" makes the launcher call that View method by name,
		// since RemoteViews cannot hold view references.
		views.setInt(R.id.search_bar, "setBackgroundResource", if (isDark) {R.drawable.bg_search_bar_dark} else {R.drawable.bg_search_bar})
		views.setInt(R.id.img_divider, "setBackgroundResource", if (isDark) {R.color.seldanor_divider_dark} else {R.color.seldanor_divider})
		views.setTextViewText(R.id.tv_search_hint, searchPlaceholder)
		views.setImageViewResource(R.id.ll_widget, if (isDark) {R.mipmap.mine_bg_dark} else {R.mipmap.mine_bg})
		views.setImageViewResource(R.id.logo, if (isDark) {R.mipmap.icon_logo_dark} else {R.mipmap.icon_logo_light})
		views.setImageViewResource(R.id.iv_search, if (isDark) {R.mipmap.icon_search_dark} else {R.mipmap.icon_search})
		views.setImageViewResource(R.id.iv_menu_calendar, if (isDark) {R.mipmap.icon_menu_rili_dark} else {R.mipmap.icon_menu_rili})
		views.setImageViewResource(R.id.iv_menu_theater, if (isDark) {R.mipmap.icon_menu_jc_dark} else {R.mipmap.icon_menu_jc})
		views.setImageViewResource(R.id.iv_menu_ticket, if (isDark) {R.mipmap.icon_menu_pp_dark} else {R.mipmap.icon_menu_pp})
		views.setImageViewResource(R.id.iv_menu_discount, if (isDark) {R.mipmap.icon_menu_buy_dark} else {R.mipmap.icon_menu_buy})
		// All four buttons share one background resource, so their look switches together.
		val bgResource = if (isDark) R.mipmap.mebu_bg_item_dark else R.mipmap.mebu_bg_item
		views.setInt(R.id.btn_calendar, "setBackgroundResource", bgResource)
		views.setInt(R.id.btn_theater, "setBackgroundResource", bgResource)
		views.setInt(R.id.btn_ticket, "setBackgroundResource", bgResource)
		views.setInt(R.id.btn_discount, "setBackgroundResource", bgResource)
		val textColor = if (isDark) {
			Color.WHITE
		} else {
			ContextCompat.getColor(context, R.color.seldanor_text_primary)
		}
		views.setTextColor(R.id.tv_menu_calendar, textColor)
		views.setTextColor(R.id.tv_menu_theater, textColor)
		views.setTextColor(R.id.tv_menu_ticket, textColor)
		views.setTextColor(R.id.tv_menu_discount, textColor)

		// 搜索
		val searchPendingIntent = WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/search")
		// Only the hint text opens search, not the whole search bar.
		views.setOnClickPendingIntent(R.id.tv_search_hint, searchPendingIntent)

		// 日历
		val calendarPendingIntent = WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/show_calendar")
		views.setOnClickPendingIntent(R.id.btn_calendar, calendarPendingIntent)

		// 剧场（ableChangeTheatre=1）
		val theaterUrl = "seldanor://widget/view_field".appendQueryParams(mapOf("ableChangeTheatre" to "1"))
		val theaterPendingIntent = WidgetHelper.createWidgetPendingIntent(context, theaterUrl)
		views.setOnClickPendingIntent(R.id.btn_theater, theaterPendingIntent)

		//已购
		val ticketPendingIntent = WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/ticket")
		views.setOnClickPendingIntent(R.id.btn_ticket, ticketPendingIntent)

		//折扣
		val discountPendingIntent = WidgetHelper.createWidgetPendingIntent(context, "seldanor://widget/discount")
		views.setOnClickPendingIntent(R.id.btn_discount, discountPendingIntent)

		// Nothing set above is shown until this call hands the RemoteViews to the launcher for
		// this widget id.
		appWidgetManager.updateAppWidget(appWidgetId, views)
	}
}
