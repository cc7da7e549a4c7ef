/*
 * Renders the poster widget by reading the "poster" data object and taking a name, staff ID and
 * poster URL from either a "poster" or an "actor" entry. It sets the label and click link
 * according to login state. The poster comes from the cache, or from an async load when the cache
 * misses. Unlike the month widget, a successful load calls updateAppWidget again directly, with no
 * debounce or throttle.
 */
package com.seldanor.widget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

import com.alibaba.fastjson.JSONObject
import com.seldanor.widget.util.ImageLoader
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.util.WidgetHelper
import com.seldanor.widget.util.appendQueryParams

import uts.sdk.modules.utsSeldanorWidget.R

/*
 * 桌面 Widget - 剧照
 * 使用 RemoteViews 实现桌面 Widget
 * 显示选定演员的海报
 */
/**
 * 海报Widget Provider
 * 显示演员海报
 */
class PosterWidgetProvider : AppWidgetProvider() {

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
		val views = RemoteViews(context.packageName, R.layout.widget_poster)

		val isLogin = WidgetDataManager.isLogin(context)

		// 读取演员数据（poster）和图片数据
		val data = WidgetDataManager.readWidgetDataObject(context, "poster")
		var actorName: String? = null
		var posterUrl: String = ""
		var posterWidth: Int = 0
		var posterHeight: Int = 0
		var staffId: String = ""

		if (data != null) {
			// "poster" takes priority over "actor". Its posterUrl may be a plain string or an
			// object with url, width and height, and a missing width or height becomes 0.
			if (data.containsKey("poster")) {
				val actor = data.getJSONObject("poster")
				actorName = actor.getString("title")
				staffId = actor.getString("staffId") ?: ""
				
				val urlObj = actor["posterUrl"]
				if(urlObj is String) {
					posterUrl = urlObj
				} else if(urlObj is JSONObject) {
					val url = urlObj.getString("url")
					if(url != null) {posterUrl = url}
					
					// 提取宽度和高度用于图片缩放
					val width = urlObj.getInteger("width")
					val height = urlObj.getInteger("height")
					posterWidth = width ?: 0
					posterHeight = height ?: 0
				}
			} else if (data.containsKey("actor")) {
				val actor = data.getJSONObject("actor")
				actorName = actor.getString("name")
				posterUrl = actor.getString("posterUrl") ?: ""
			}
		}

		// 如果已登录且有演员数据，显示演员信息
		if (isLogin) {
			// Both a name and a staffId are needed to link to the poster page, and the staffId is
			// passed as a query parameter.
			if(!actorName.isNullOrEmpty() && staffId.isNotEmpty()) {
				views.setTextViewText(R.id.tv_actor_name, actorName)
				// 设置点击事件，跳转到剧照页面并传递staffId
				views.setOnClickPendingIntent(
					R.id.rl_poster,
					WidgetHelper.createWidgetPendingIntent(
						context,
						appendQueryParams(
							"seldanor://widget/poster",
							mapOf("staffId" to staffId)
						)
					)
				)
			} else {
			views.setTextViewText(R.id.tv_actor_name, "选择剧人")
				views.setOnClickPendingIntent(
					R.id.rl_poster,
					WidgetHelper.createWidgetPendingIntent(
						context, "seldanor://widget/choose_staff"
					)
				)
			}
		} else {
			views.setTextViewText(R.id.tv_actor_name, "登录/注册")
			views.setOnClickPendingIntent(
				R.id.rl_poster,
				WidgetHelper.createWidgetPendingIntent(
					context, "seldanor://widget/login"
				)
			)
		}
		// 加载并显示海报图片（支持缓存和缩放）
		if (posterUrl.isNotEmpty()) {
			// 如果没有指定尺寸，使用默认尺寸（0 表示使用默认值）
			if (posterWidth == 0 && posterHeight == 0) {
				// The unscaled path is used only when both sizes are 0. If only one size is known,
				// for example width 600 and height 0, the scaled loader is used with a 0 height.
				val cachedBitmap = ImageLoader.loadBitmapFromCache(
					context,
					posterUrl,
					0, // 宽度
					0  // 高度
				)
				if (cachedBitmap != null) {
					views.setImageViewBitmap(R.id.iv_poster_bg, cachedBitmap)
				} else {
					ImageLoader.loadBitmapAsync(context, posterUrl, 0, 0) { bitmap ->
						if (bitmap != null) {
							// A successful load re-runs the whole update; a null result leaves the
							// widget as pushed below, with no poster.
							updateAppWidget(context, appWidgetManager, appWidgetId)
						}
					}
				}
			} else {
				val cachedBitmap = ImageLoader.loadScaledBitmapFromCache(
					context,
					posterUrl,
					posterWidth,
					posterHeight
				)
				if (cachedBitmap != null) {
					views.setImageViewBitmap(R.id.iv_poster_bg, cachedBitmap)
				} else {
					ImageLoader.loadScaledBitmapAsync(context, posterUrl, posterWidth, posterHeight) { bitmap ->
						if (bitmap != null) {
							updateAppWidget(context, appWidgetManager, appWidgetId)
						}
					}
				}
			}
		}
		// 更新Widget
		appWidgetManager.updateAppWidget(appWidgetId, views)
	}

}
