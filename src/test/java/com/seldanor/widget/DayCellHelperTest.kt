/*
 * Tests DayCellHelper directly, applying its RemoteViews into a FrameLayout and serving pictures
 * from a PictureServer. One test checks how the number of usable posters picks the thumbnail
 * layout and the count badge. The other checks that preloadPostersAndUpdate calls back exactly
 * once after every poster has loaded or failed. It also checks that the callback never comes when
 * no day has a usable poster.
 */
package com.seldanor.widget

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.seldanor.widget.util.DayCellHelper
import com.seldanor.widget.util.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.utsSeldanorWidget.R
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DayCellHelperTest {
    @Test
    fun posterCountPicksLayoutOfUpToFourImagesAndBadgeShowsFullCount() = PictureServer().use { server ->
        val context = WidgetHost.context
        val imageIds = listOf(R.id.img1, R.id.img2, R.id.img3, R.id.img4)
        for (count in 1..5) {
            // Bare strings and {url,width,height} objects alternate; the empty URLs are dropped.
            val posters = (1..count).map { if (it % 2 == 0) """{"url":"${server.url("/$it.png")}","width":4,"height":6}""" else "\"${server.url("/$it.png")}\"" }
            // The two empty entries come first, so a count that included them would be off by two.
            val json = """{"posters":["",{"url":""},${posters.joinToString(",")}]}"""
            val (views, _) = DayCellHelper.createDayCell(context = context, dayOfMonth = 1, year = 2000, month = 1,
                today = Calendar.getInstance(), dayData = JSON.parseObject(json))
            val cell = views.apply(context, FrameLayout(context))
            assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.day_poster_container)!!.visibility)
            // The first min(count, 4) image views exist and the rest are absent; count 5 gives all
            // four, count 2 only img1 and img2.
            assertEquals(imageIds.map { imageIds.indexOf(it) < minOf(count, 4) }, imageIds.map { cell.findViewById<View>(it) != null })
            val badge = cell.findViewById<TextView>(R.id.img_count)!!
            // The badge shows only for more than one poster and carries the full count, so 5
            // posters show "5" over four images.
            assertEquals(if (count > 1) View.VISIBLE else View.INVISIBLE, badge.visibility)
            if (count > 1) assertEquals(count.toString(), badge.text.toString())
        }
    }

    @Test
    fun preloadCallsBackOnceAfterEveryPosterLoadedOrFailedAndNeverWithoutPosters() = PictureServer().use { server ->
        val context = WidgetHost.context
        val manager = AppWidgetManager.getInstance(context)
        val served = server.png("/a.png", 4, 4, Color.RED)
        val sized = server.png("/b.png", 8, 8, Color.GREEN)
        // One day mixes a served and a missing picture, one day is null, and one asks for the 8x8
        // picture at 4x4.
        val days = listOf(JSON.parseObject("""{"posters":["$served","${server.url("/missing.png")}"]}"""), null,
            JSON.parseObject("""{"posters":[{"url":"$sized","width":4,"height":4}]}"""))
        var calls = 0
        // The callback checks that both pictures are cached under their own sizes: the bare string
        // at 0x0 and the sized one at 4x4.
        DayCellHelper.preloadPostersAndUpdate(context, manager, 1, days) {
            calls++
            assertNotNull(ImageLoader.loadBitmapFromCache(context, served))
            assertNotNull(ImageLoader.loadBitmapFromCache(context, sized, 4, 4))
        }
        WidgetHost.awaitMain { calls > 0 }
        // Extra time and an idle main looper, so a second callback would be counted.
        Thread.sleep(300)
        WidgetHost.idle()
        assertEquals(1, calls)

        // A null day and an empty URL leave nothing to load, so no callback comes and calls stays
        // 1.
        DayCellHelper.preloadPostersAndUpdate(context, manager, 1, listOf(null, JSON.parseObject("""{"posters":[""]}"""))) { calls++ }
        Thread.sleep(300)
        WidgetHost.idle()
        assertEquals(1, calls)
    }
}
