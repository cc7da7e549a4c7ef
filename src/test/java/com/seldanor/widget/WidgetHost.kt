package com.seldanor.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import com.alibaba.fastjson.JSON
import com.seldanor.widget.util.WidgetDataHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/** Plays the launcher for the tests: places widgets and sends them the manifest's update broadcast. */
object WidgetHost {
    val context: Application get() = RuntimeEnvironment.getApplication()
    private val shadowManager get() = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter takes its action;
     * Android hands it to the named component alone. Re-registering the manifest's providers with
     * no actions leaves them reachable by name only, as on a device.
     */
    fun routeBroadcastsByName() {
        shadowOf(context).registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<AppWidgetProvider>().forEach {
                context.unregisterReceiver(it)
                context.registerReceiver(it, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            }
    }

    fun place(provider: Class<out AppWidgetProvider>, layoutId: Int): Int =
        shadowManager.createWidget(provider, layoutId)

    fun writeData(name: String, json: String) {
        WidgetDataHelper.writeWidgetData(context, name, JSON.parseObject(json))
    }

    /** Sends APPWIDGET_UPDATE to the provider, as the system does, and lets it run. */
    fun update(provider: Class<out AppWidgetProvider>) {
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClassName(context, provider.name)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its delayed tasks included, until [done] holds: the pictures load on
     * ImageLoader's own threads and call back on the main thread. The looper's clock moves no
     * faster than the wall clock, which the calendars' re-render throttle reads.
     */
    fun awaitMain(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }

    fun view(widgetId: Int): View = shadowManager.getViewFor(widgetId)

    /** Lays the widget's view out as the launcher shows it, at its appwidget-provider's minWidth and minHeight. */
    fun layOut(widgetId: Int, infoId: Int): View {
        val info = context.resources.getXml(infoId).apply { while (next() != XmlPullParser.START_TAG) continue }
        val size = context.obtainStyledAttributes(info, intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        val (width, height) = size.getDimensionPixelSize(0, 0) to size.getDimensionPixelSize(1, 0)
        size.recycle()
        return view(widgetId).apply {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(0, 0, width, height)
        }
    }
}
