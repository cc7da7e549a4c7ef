/*
 * Lets script code refresh the app's home-screen widgets and push data to them. A fixed table maps
 * each widget name to its AppWidgetProvider class. The public methods resolve the name and check
 * through AppWidgetManager whether any instance of that provider is placed. They store data
 * through WidgetDataHelper, then send the provider an APPWIDGET_UPDATE broadcast carrying all of
 * its instance ids. Each call uses the current uni activity as its Context and throws if there is
 * none.
 */
package uts.sdk.modules.utsSeldanorWidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.alibaba.fastjson.JSON
import com.seldanor.widget.util.WidgetDataHelper
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.widget.MenuWidgetProvider
import com.seldanor.widget.widget.MessageMediumWidgetProvider
import com.seldanor.widget.widget.MessageSmallWidgetProvider
import com.seldanor.widget.widget.MonthCalendarWidgetProvider
import com.seldanor.widget.widget.PosterWidgetProvider
import com.seldanor.widget.widget.TicketReleaseWidgetProvider
import com.seldanor.widget.widget.WeekCalendarWidgetProvider

import io.dcloud.uts.UTSAndroid

object Hybrid {
    /**
     * Keys are the names the public methods accept; a name not listed here is reported as not
     * added.
     */
    private val widgetClassMap = mapOf(
        "small" to MessageSmallWidgetProvider::class.java,
        "medium" to MessageMediumWidgetProvider::class.java,
        "week" to WeekCalendarWidgetProvider::class.java,
        "month" to MonthCalendarWidgetProvider::class.java,
        "poster" to PosterWidgetProvider::class.java,
        "menu" to MenuWidgetProvider::class.java,
        "ticket_release" to TicketReleaseWidgetProvider::class.java
    )

    private fun isWidgetAdded(context: Context, widgetClass: Class<out AppWidgetProvider>): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))

        return widgetIds.isNotEmpty()
    }

    private fun updateWidget(context: Context, widgetClass: Class<out AppWidgetProvider>) {
        val intent = Intent(context, widgetClass).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Ids are read at send time, so the broadcast covers every instance placed at that
            // moment; with none placed the array is empty.
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, widgetClass))
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }

        context.sendBroadcast(intent)
    }

    fun isWidgetAdded(name: String): Boolean {
        if (!widgetClassMap.containsKey(name)) return false
        return isWidgetAdded(UTSAndroid.getUniActivity()!!, widgetClassMap[name]!!)
    }

    fun updateWidgetData(options: WidgetDataOptions, callback: (UtsSeldanorWidgetResult) -> Unit) {
        // An unknown name also ends here, because isWidgetAdded returns false for it, so the
        // caller gets code 1 with this message.
        if (!isWidgetAdded(options.name)) {
            callback(UtsSeldanorWidgetResult(1, "widget not added"))
            return
        }
        if (!widgetClassMap.containsKey(options.name)) {
            callback(UtsSeldanorWidgetResult(1, "widget name not found"))
            return
        }
        val activity = UTSAndroid.getUniActivity()!!
        // The data is stored before the update broadcast, so the refresh it triggers comes after
        // the new values are written. If fastjson cannot parse jsonData into an object, this line
        // throws instead of calling back.
        WidgetDataHelper.writeWidgetData(
            activity,
            options.name,
            JSON.parseObject(options.jsonData)!!
        )
        updateWidget(activity, widgetClassMap[options.name]!!)
        callback(UtsSeldanorWidgetResult(0, "success"))
    }

    fun updateWidget(name: String) {
        // The name must be a key of widgetClassMap; otherwise the lookup throws.
        updateWidget(UTSAndroid.getUniActivity()!!, widgetClassMap[name]!!)
    }

    fun updateAllWidgets() {
        val activity = UTSAndroid.getUniActivity()!!
        // All seven providers are listed directly, so each one gets the broadcast even when it has
        // no placed instance.
        val all = listOf(
            MenuWidgetProvider::class.java,
            PosterWidgetProvider::class.java,
            MessageSmallWidgetProvider::class.java,
            MessageMediumWidgetProvider::class.java,
            WeekCalendarWidgetProvider::class.java,
            MonthCalendarWidgetProvider::class.java,
            TicketReleaseWidgetProvider::class.java,
        )
        for (clazz in all) {
            val intent = Intent(activity, clazz).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                val ids = AppWidgetManager.getInstance(activity).getAppWidgetIds(ComponentName(activity, clazz))
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            activity.sendBroadcast(intent)
        }
    }

    fun setLogin(login: Boolean) {
        WidgetDataManager.setLogin(UTSAndroid.getUniActivity()!!, login)
    }
}
