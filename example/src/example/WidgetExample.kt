package example

import android.app.Activity
import android.appwidget.AppWidgetProvider
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.seldanor.widget.WidgetHost
import com.seldanor.widget.widget.MenuWidgetProvider
import com.seldanor.widget.widget.MessageMediumWidgetProvider
import com.seldanor.widget.widget.MessageSmallWidgetProvider
import com.seldanor.widget.widget.MonthCalendarWidgetProvider
import com.seldanor.widget.widget.PosterWidgetProvider
import com.seldanor.widget.widget.TicketReleaseWidgetProvider
import com.seldanor.widget.widget.WeekCalendarWidgetProvider
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.limeChooseFile.ChooseFileOptionJSONObject
import uts.sdk.modules.limeChooseFile.ChooseFileSuccessCallbackResult
import uts.sdk.modules.limeChooseFile.GeneralCallbackResult
import uts.sdk.modules.limeChooseFile.chooseFileByJs
import uts.sdk.modules.utsSeldanorWidget.R
import uts.sdk.modules.utsSeldanorWidget.UtsSeldanorWidgetResult
import uts.sdk.modules.utsSeldanorWidget.WidgetDataOptionsJSONObject
import uts.sdk.modules.utsSeldanorWidget.setLoginByJs
import uts.sdk.modules.utsSeldanorWidget.updateAllWidgetsByJs
import uts.sdk.modules.utsSeldanorWidget.updateWidgetDataByJs

/** The port of the example's picture server; the URLs in example/data name it. */
const val PORT = 8790

/**
 * Plays the uni-app page and the launcher (`mvn -q -Pexample test`): places the seven widgets, sends
 * each the data in example/data/<name>.json as a page does, picks a file through chooseFile, and saves
 * each widget as the launcher shows it to target/example/<name>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class WidgetExample {
    /**
     * Pairs a data name with its provider class, the layout WidgetHost places it with, and the
     * appwidget-provider XML that layOut sizes it by; name also picks example/data/<name>.json and
     * the output PNG.
     */
    private class Widget(val name: String, val provider: Class<out AppWidgetProvider>, val layout: Int, val info: Int)

    /**
     * The order here is shared by ids, data and the drawing loop, which all index by position.
     */
    private val widgets = listOf(
        Widget("menu", MenuWidgetProvider::class.java, R.layout.widget_menu, R.xml.menu_widget_info),
        Widget("small", MessageSmallWidgetProvider::class.java, R.layout.widget_message_small, R.xml.message_small_widget_info),
        Widget("medium", MessageMediumWidgetProvider::class.java, R.layout.widget_message_medium, R.xml.message_medium_widget_info),
        Widget("week", WeekCalendarWidgetProvider::class.java, R.layout.widget_week_calendar, R.xml.week_calendar_widget_info),
        Widget("month", MonthCalendarWidgetProvider::class.java, R.layout.widget_month_calendar, R.xml.month_calendar_widget_info),
        Widget("poster", PosterWidgetProvider::class.java, R.layout.widget_poster, R.xml.poster_widget_info),
        Widget("ticket_release", TicketReleaseWidgetProvider::class.java, R.layout.widget_ticket_release, R.xml.ticket_release_widget_info),
    )

    /** Plays the system's document picker: hands out the files in example/picked/ by name. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens that same last segment under example/picked read-only; a URI without a path
         * segment fails the !! check.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("example/picked", uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "text/plain"
        /**
         * Writes are not supported: insert gives no URI, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Adapts a Kotlin lambda to the UTSCallback the plug-in invokes, passing only the first
     * argument, or null when it is invoked with none.
     */
    private fun callback(block: (Any?) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = block(args.firstOrNull())
    }

    @Test
    fun run() {
        // The app's image server: the files under example/, on 127.0.0.1.
        val served = ConcurrentHashMap.newKeySet<String>()
        // Nanosecond time of the last finished request; the wait below needs a full second without
        // requests after it.
        val lastRequest = AtomicLong(System.nanoTime())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { exchange ->
                val body = File("example", exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
                // A missing or non-file path gets 404 with length -1, which HttpServer takes as no
                // body; otherwise 200 with the exact byte count before the body is written.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.use { out -> out.write(it) } }
                exchange.close()
                // Recorded only after the exchange is closed, so a path counts as served once its
                // bytes have been sent.
                served += exchange.requestURI.path
                lastRequest.set(System.nanoTime())
            }
            start()
        }
        try {
            // The runtime hands its Activity to the plug-in; the launcher places one of each widget.
            WidgetHost.routeBroadcastsByName()
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // ChooseFileImpl reads UTSAndroid.getUniActivity() with !!, so the activity must be
            // set before the picker's result is dispatched below.
            UTSAndroid.setUniActivity(activity)
            // Widget ids in the same order as widgets, used again for layOut at the end.
            val ids = widgets.map { WidgetHost.place(it.provider, it.layout) }

            // The page's calls.
            setLoginByJs(true)
            // Read once, both to send to the widgets and to find the picture URLs the wait below
            // needs.
            val data = widgets.map { File("example/data/${it.name}.json").readText() }
            // Each widget gets its own JSON by name; the callback prints the code and message the
            // plug-in returns.
            widgets.forEachIndexed { i, widget ->
                updateWidgetDataByJs(WidgetDataOptionsJSONObject().apply { name = widget.name; jsonData = data[i] }, callback {
                    val result = it as UtsSeldanorWidgetResult
                    println("updateWidgetDataByJs ${widget.name}: code ${result.code}, msg ${result.msg}")
                })
            }
            updateAllWidgetsByJs()
            // Runs what the update calls posted to the main looper before the file picker starts.
            WidgetHost.idle()

            chooseFileByJs(ChooseFileOptionJSONObject().apply {
                count = 1
                // ChooseFileImpl copies a file only when its name ends with one of these, so
                // notice.txt is copied; a name without .txt would leave its path empty.
                extension = _uA(".txt")
                success = callback { println("chooseFileByJs success: ${(it as ChooseFileSuccessCallbackResult).files.map { file -> file.path }}") }
                fail = callback { println("chooseFileByJs fail: ${(it as GeneralCallbackResult).errMsg}") }
            })
            // The system's picker: the user picks example/picked/notice.txt.
            val picker = shadowOf(activity).nextStartedActivityForResult
            // Robolectric records the activity started for a result instead of showing it; the
            // result must come back with its request code.
            println("picker started: ${picker.intent.action}, request code ${picker.requestCode}")
            // Registered under the authority the result URI below names, so the plug-in's content
            // resolver reaches PickedFiles.
            Robolectric.setupContentProvider(PickedFiles::class.java, "example.picked")
            // RESULT_OK with notice.txt: PickedFiles reports that name and opens
            // example/picked/notice.txt for the copy.
            UTSAndroid.dispatchActivityResult(picker.requestCode, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://example.picked/notice.txt")))

            // Waits until every picture named in the data has been served and the widgets' re-renders
            // (debounced by 500 ms in week and month) have run.
            val pictures = data.flatMap { Regex("127\\.0\\.0\\.1:$PORT(/[^\"]+)").findAll(it).map { m -> m.groupValues[1] } }
            // The paused main looper's shadow, used to see whether any task is still scheduled.
            val main = shadowOf(Looper.getMainLooper())
            WidgetHost.awaitMain {
                served.containsAll(pictures) && System.nanoTime() - lastRequest.get() > 1_000_000_000L &&
                    main.nextScheduledTaskTime == Duration.ZERO
            }

            // The launcher's view of each widget, at its appwidget-provider's minWidth and minHeight.
            val out = File("target/example").apply { mkdirs() }
            // Each widget is laid out at its info's size and drawn into an ARGB_8888 bitmap
            // exactly as large as the view.
            widgets.forEachIndexed { i, widget ->
                val view = WidgetHost.layOut(ids[i], widget.info)
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality argument 100 does not change the output.
                File(out, "${widget.name}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("widget pictures: ${out.absolutePath}/<name>.png")
        } finally {
            // stop(0) does not wait for open exchanges; being in finally, it frees the port even
            // when a step above throws.
            server.stop(0)
        }
    }
}
