/*
 * Tests ImageLoader through the poster, medium-message and ticket-release widgets and through
 * direct calls, counting requests on a PictureServer. Each test starts logged in with broadcasts
 * routed by name, then writes widget JSON, triggers an update and waits on the main looper. The
 * checks are that a shown picture has the served size and colour, and that a failed later picture
 * leaves the earlier one. They also check that a sized request is scaled and cached under that
 * size only. Finally, failed pictures are requested once and leave the layout's defaults.
 */
package com.seldanor.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.seldanor.widget.util.ImageLoader
import com.seldanor.widget.util.WidgetDataManager
import com.seldanor.widget.widget.MessageMediumWidgetProvider
import com.seldanor.widget.widget.PosterWidgetProvider
import com.seldanor.widget.widget.TicketReleaseWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.utsSeldanorWidget.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    @Before
    fun logIn() {
        WidgetHost.routeBroadcastsByName()
        WidgetDataManager.setLogin(WidgetHost.context, true)
    }

    /**
     * The bitmap an ImageView shows, or null when its drawable is not a BitmapDrawable.
     */
    private fun picture(widgetId: Int, viewId: Int) =
        (WidgetHost.view(widgetId).requireViewById<ImageView>(viewId).drawable as? BitmapDrawable)?.bitmap

    private fun showPoster(title: String, posterUrl: String) {
        // posterUrl is inserted as raw JSON, so callers pass either a quoted string or a
        // {url,width,height} object.
        WidgetHost.writeData("poster", """{"data": {"poster": {"title": "$title", "staffId": "1", "posterUrl": $posterUrl}}}""")
        WidgetHost.update(PosterWidgetProvider::class.java)
    }

    /** Runs the main looper for half a second, long enough for any further download and callback. */
    private fun settle() {
        // Half a second from now, in nanoseconds.
        val end = System.nanoTime() + 500_000_000L
        WidgetHost.awaitMain { System.nanoTime() > end }
    }

    @Test
    fun posterShowsServedPictureAndKeepsItWhenTheNextOneFails() = PictureServer().use { server ->
        val id = WidgetHost.place(PosterWidgetProvider::class.java, R.layout.widget_poster)
        showPoster("甲", "\"${server.png("/a.png", 30, 40, Color.RED)}\"")
        WidgetHost.awaitMain { picture(id, R.id.iv_poster_bg) != null }
        val shown = picture(id, R.id.iv_poster_bg)!!
        // The served 30x40 picture's size and its centre colour.
        assertEquals(listOf(30, 40, Color.RED), listOf(shown.width, shown.height, shown.getPixel(15, 20)))

        val missing = server.url("/missing.png")
        showPoster("乙", "\"$missing\"")
        // Starts non-null, so the wait ends only once the callback has delivered null.
        var answer: Bitmap? = shown
        ImageLoader.loadBitmapAsync(WidgetHost.context, missing) { answer = it }
        WidgetHost.awaitMain { answer == null }
        settle()
        // Three requests: a.png once, and missing.png once for the widget and once for the direct
        // call, since failures are not cached.
        assertEquals(3, server.requests.get())
        assertEquals("乙", WidgetHost.view(id).requireViewById<TextView>(R.id.tv_actor_name).text.toString())
        // The title changes to the new one while the picture stays the earlier red one.
        assertEquals(Color.RED, picture(id, R.id.iv_poster_bg)!!.getPixel(15, 20))
    }

    @Test
    fun givenSizeGivesScaledPictureCachedForThatSizeOnly() = PictureServer().use { server ->
        val id = WidgetHost.place(PosterWidgetProvider::class.java, R.layout.widget_poster)
        val url = server.png("/big.png", 40, 60, Color.BLUE)
        // The object form asks for 20x30 of a 40x60 picture.
        showPoster("甲", """{"url": "$url", "width": 20, "height": 30}""")
        WidgetHost.awaitMain { picture(id, R.id.iv_poster_bg) != null }
        val shown = picture(id, R.id.iv_poster_bg)!!
        assertEquals(listOf(20, 30, Color.BLUE), listOf(shown.width, shown.height, shown.getPixel(10, 15)))
        val cached = ImageLoader.loadScaledBitmapFromCache(WidgetHost.context, url, 20, 30)!!
        assertEquals(listOf(20, 30), listOf(cached.width, cached.height))
        // Nothing under the unsized key, because the key includes the size.
        assertNull(ImageLoader.loadBitmapFromCache(WidgetHost.context, url))
        // One request: the shown picture came from that single download.
        assertEquals(1, server.requests.get())
    }

    @Test
    fun failingPicturesAreRequestedOnceAndLeaveTheDefaults() = PictureServer().use { server ->
        val medium = WidgetHost.place(MessageMediumWidgetProvider::class.java, R.layout.widget_message_medium)
        val ticket = WidgetHost.place(TicketReleaseWidgetProvider::class.java, R.layout.widget_ticket_release)
        // Both URLs are server paths with no picture behind them, so both loads fail.
        WidgetHost.writeData("medium", """{"data": {"backgroundUrl": "${server.url("/background.png")}"}}""")
        WidgetHost.writeData("ticket_release", """{"data": {"nextTicketRelease": {"icon": "${server.url("/icon.png")}"}}}""")
        WidgetHost.update(MessageMediumWidgetProvider::class.java)
        WidgetHost.update(TicketReleaseWidgetProvider::class.java)
        WidgetHost.awaitMain { server.requests.get() >= 2 }
        settle()
        // Exactly two: each failing picture was asked for once and not again during the
        // half-second settle.
        assertEquals(2, server.requests.get())
        // The medium background keeps the layout's VIP picture, compared pixel by pixel.
        assertTrue(picture(medium, R.id.ll_widget)!!.sameAs(BitmapFactory.decodeResource(WidgetHost.context.resources, R.mipmap.mine_vip_bg)))
        // The channel icon stays hidden when its picture fails.
        assertEquals(View.GONE, WidgetHost.view(ticket).requireViewById<View>(R.id.iv_channel_icon).visibility)
    }
}
