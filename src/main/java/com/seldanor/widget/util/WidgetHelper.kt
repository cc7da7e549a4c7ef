/*
 * Builds click intents that open a deep link inside this app, adds alpha to colors, and lets
 * RemoteViews set backgrounds by View method name.
 */
package com.seldanor.widget.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews

object WidgetHelper {
	/**
	 * 点击小组件时以 ACTION_VIEW 打开本应用处理该链接；每个链接一个独立的 PendingIntent
	 */
	fun createWidgetPendingIntent(context: Context, uri: String): PendingIntent {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
			setPackage(context.packageName)
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		}
		// The request code is derived from the URI, so each link keeps its own PendingIntent;
		// FLAG_IMMUTABLE is required on Android 12 and later.
		return PendingIntent.getActivity(context, uri.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
	}
}

/**
 * 为颜色添加透明度
 * @param alphaPercent 透明度百分比 0-100，0=完全透明，100=完全不透明
 */
fun Int.withAlpha(alphaPercent: Int): Int {
	require(alphaPercent in 0..100) { "Alpha percent must be between 0 and 100" }
	// The percent maps to 0–255 with integer division, e.g. 50 gives 50*255/100 = 127.
	val alpha = (alphaPercent * 0xFF / 100).coerceAtMost(0xFF)
	val red = Color.red(this)
	val green = Color.green(this)
	val blue = Color.blue(this)
	return Color.argb(alpha, red, green, blue)
}

/**
 * Renamed on the JVM because this function and the extension above would both compile to the same
 * static withAlpha(int, int).
 */
@JvmName("withAlphaOf")
fun withAlpha(color: Int, alphaPercent: Int): Int = color.withAlpha(alphaPercent)

/**
 * RemoteViews 扩展函数，模拟 View 风格的 API
 */
fun RemoteViews.setBackgroundResource(viewId: Int, value: Int) = setInt(viewId, "setBackgroundResource", value)
fun RemoteViews.setBackgroundColor(viewId: Int, value: Int) = setInt(viewId, "setBackgroundColor", value)
