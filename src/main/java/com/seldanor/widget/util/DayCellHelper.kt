/*
 * Builds the RemoteViews for one calendar day cell from item_month_day and fills in its
 * background, day number and a poster area of one to four slots. createDayCell first chooses
 * today's or the normal background and, in mode 1, a drawn background bitmap. It then parses
 * dayData's "posters" array into PosterInfo items and hands them to setupPosterLayout. That method
 * sets each slot from the ImageLoader cache, with rounded corners, or starts an async load that
 * calls the caller's onImageLoadNeeded so the caller can rebuild the cell. preloadPostersAndUpdate
 * warms the same loader for many days and fires one callback once it has counted every completion.
 */
package com.seldanor.widget.util

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.alibaba.fastjson.JSONObject

import java.util.Calendar

import uts.sdk.modules.utsSeldanorWidget.R

/**
 * 日历日期单元格创建（item_month_day）：日期数字 + 海报区 + 海报计数。
 */
object DayCellHelper {
    /**
     * Poster corner radius in dp, used as is for the cell outline and cell bitmap, and converted
     * to pixels for the poster bitmaps.
     */
    private val POSTER_CORNER_DP = 6f

    /**
     * 创建日期单元格的 RemoteViews
     * @param context 上下文
     * @param dayOfMonth 日期（1-31）
     * @param year 年份
     * @param month 月份（1-12）
     * @param today 今天的日期
     * @param cellBgMode 1=使用自绘 Bitmap 背景，其他值只用背景资源
     * @param dateBgColor 日期背景色 ARGB
     * @param bgLineColor 边框色，null=无描边
     * @param numColor 日期数字颜色
     * @param dayData 当天数据（包含海报URL列表等）
     * @param onImageLoadNeeded 图片加载完成后的回调
     * @return 日期单元格的 RemoteViews 和是否需要异步加载图片
     */
    fun createDayCell(
        context: Context,
        dayOfMonth: Int,
        year: Int,
        month: Int,
        today: Calendar,
        cellBgMode: Int = 0,
        dateBgColor: Int = Color.parseColor("#0D000000"),
        bgLineColor: Int? = context.resources.getColor(R.color.seldanor_red),
        numColor: Int = Color.WHITE,
        dayData: JSONObject? = null,
        onImageLoadNeeded: () -> Unit = {}
    ): Pair<RemoteViews, Boolean> {
        val dayViews = RemoteViews(context.packageName, R.layout.item_month_day)
        // The month parameter is 1-12 but Calendar.MONTH is 0-based, so March (3) matches
        // Calendar.MONTH 2.
        val isToday = today.get(Calendar.YEAR) == year &&
                today.get(Calendar.MONTH) == month - 1 &&
                today.get(Calendar.DAY_OF_MONTH) == dayOfMonth

        // Today gets its own background resource and keeps it; other days also get dateBgColor
        // laid over the cell background, on the day_cell_bg layer above it.
        if (isToday) {
            dayViews.setBackgroundResource(R.id.day_root, R.drawable.bg_day_today)
        } else {
            dayViews.setBackgroundResource(R.id.day_root, R.drawable.bg_day_cell)
            dayViews.setBackgroundColor(R.id.day_cell_bg, dateBgColor)
        }

        // setViewOutlinePreferredRadius exists only on API 31 (S) and later, so older devices keep
        // square cell corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dayViews.setViewOutlinePreferredRadius(R.id.day_root, POSTER_CORNER_DP, TypedValue.COMPLEX_UNIT_DIP)
        }

        // In mode 1 only today's bitmap gets a 1dp stroke, and only when bgLineColor is non-null;
        // other days get a fill with no stroke. The bitmap uses the default 40x47dp size.
        if (cellBgMode == 1) {
            val cellBitmap = if (isToday) {
                buildCellBgBitmap(context, dateBgColor, bgLineColor, 1f, POSTER_CORNER_DP)
            } else {
                buildCellBgBitmap(context, dateBgColor, null, cornerRadiusDp = POSTER_CORNER_DP)
            }
            dayViews.setImageViewBitmap(R.id.day_cell_bg, cellBitmap)
        }

        // 从 dayData 中提取海报 URL 列表
        val posterInfos = getPostersFromDayData(dayData)

        dayViews.setTextViewText(R.id.day_text, dayOfMonth.toString())
        dayViews.setTextColor(R.id.day_text, numColor)

        // Setup poster layout
        val hasImageAfterLoad = if (posterInfos.isNotEmpty()) {
            // The inner lambda returns true only to fit setupPosterLayout's Boolean callback type;
            // it fires once for each poster that loads successfully.
            val needsAsyncLoad = setupPosterLayout(context, dayViews, posterInfos) {
                onImageLoadNeeded()
                true
            }
            // Update image count based on poster count
            dayViews.setTextViewText(R.id.img_count, posterInfos.size.toString())
            // The count shows only for two or more posters, and INVISIBLE rather than GONE keeps
            // its space in the layout.
            dayViews.setViewVisibility(R.id.img_count, if (posterInfos.size > 1) View.VISIBLE else View.INVISIBLE)
            dayViews.setBackgroundResource(
                R.id.img_count,
                if (posterInfos.size > 1) R.drawable.bg_day_right_bottom1 else R.drawable.bg_day_right_bottom
            )

            dayViews.setViewVisibility(R.id.day_poster_container, View.VISIBLE)
            needsAsyncLoad
        } else {
            // No posters, hide poster container
            dayViews.setViewVisibility(R.id.day_poster_container, View.GONE)
            // Without posters no loads start, so the caller is told no image is pending.
            false
        }

        // The second value is true when at least one poster missed the cache and is still loading.
        return Pair(dayViews, hasImageAfterLoad)
    }

    /**
     * Accepts "posters" entries that are either plain URL strings or objects with url, width and
     * height. Entries with an empty URL, and entries of any other type, are skipped, so the result
     * may be shorter than the array.
     */
    private fun getPostersFromDayData(dayData: JSONObject?): List<PosterInfo> {
        if (dayData == null) return emptyList()

        val postersJson = dayData.getJSONArray("posters")
        if (postersJson == null || postersJson.isEmpty()) return emptyList()

        val posterList = mutableListOf<PosterInfo>()
        val size = postersJson.size
        for (i in 0 until size) {
            val element = postersJson[i]
            when (element) {
                is String -> {
                    if (element.isNotEmpty()) {
                        posterList.add(PosterInfo(element))
                    }
                }
                is JSONObject -> {
                    // A missing url becomes empty and the entry is dropped; a missing width or
                    // height becomes 0.
                    val url = element.getString("url") ?: ""
                    if (url.isNotEmpty()) {
                        posterList.add(PosterInfo(
                            url = url,
                            width = element.getInteger("width") ?: 0,
                            height = element.getInteger("height") ?: 0
                        ))
                    }
                }
            }
        }
        return posterList
    }

    private fun setupPosterLayout(
        context: Context,
        cellViews: RemoteViews,
        posters: List<PosterInfo>,
        onImageLoadNeeded: () -> Boolean = { false }
    ): Boolean {
        // Clears earlier inner layouts first so that building the cell again does not stack poster
        // layouts.
        cellViews.removeAllViews(R.id.day_poster)
        // At least one poster is present here, so n is 1 to 4; six posters fill four slots and the
        // rest are only counted in img_count.
        val n = posters.size.coerceIn(1, 4)
        val layoutId = when (n) {
            1 -> R.layout.item_day_poster1
            2 -> R.layout.item_day_poster2
            3 -> R.layout.item_day_poster3
            4 -> R.layout.item_day_poster4
            else -> R.layout.item_day_poster1
        }
        val inner = RemoteViews(context.packageName, layoutId)
        // For example, 6dp at density 2 gives 12px.
        val cornerRadius = POSTER_CORNER_DP.dpToPx(context)
        var hasImageAfterLoad = false
        for (i in 0 until n) {
            val imgId = when (i) {
                0 -> R.id.img1
                1 -> R.id.img2
                2 -> R.id.img3
                3 -> R.id.img4
                else -> R.id.img1
            }
            val posterInfo = posters[i]
            val url = posterInfo.url
            if (url.isNotEmpty()) {
                // 宽高取自 PosterInfo，未提供时传 0
                val targetWidth = if (posterInfo.width > 0) posterInfo.width else 0
                val targetHeight = if (posterInfo.height > 0) posterInfo.height else 0

                // 先尝试从缓存加载
                val bitmap = ImageLoader.loadBitmapFromCache(context, url, targetWidth, targetHeight)
                // A usable cached bitmap is rounded at once; radii depend on slot position, so in
                // a two-poster layout slot 0 rounds only its top corners.
                if (bitmap != null && !bitmap.isRecycled) {
                    val (tl, tr, br, bl) = posterCornerRadiiForSlot(n, i, cornerRadius)
                    val rounded = bitmap.addRoundCorners(tl, tr, br, bl)
                    inner.setImageViewBitmap(imgId, rounded)
                } else {
                    // 异步加载图片，传递相同的尺寸参数
                    ImageLoader.loadBitmapAsync(context, url, targetWidth, targetHeight) { loadedBitmap ->
                        if (loadedBitmap != null && !loadedBitmap.isRecycled) {
                            // 加载成功后通过回调通知更新 Widget
                            onImageLoadNeeded()
                        }
                    }
                    // The slot stays empty in this RemoteViews; the image shows only when the
                    // caller rebuilds after onImageLoadNeeded.
                    hasImageAfterLoad = true
                }
            }
        }
        // The inner layout is attached only after all of its slots have been set.
        cellViews.addView(R.id.day_poster, inner)
        return hasImageAfterLoad
    }

    /**
     * 预加载所有海报图片，全部加载完成后统一更新一次 Widget
     * @param context 上下文
     * @param appWidgetManager Widget 管理器
     * @param appWidgetId Widget ID
     * @param dayDataList 日期数据列表
     * @param updateCallback 所有图片加载完成后的更新回调
     */
    fun preloadPostersAndUpdate(
        context: Context,
        @Suppress("UNUSED_PARAMETER") appWidgetManager: AppWidgetManager,
        @Suppress("UNUSED_PARAMETER") appWidgetId: Int,
        dayDataList: List<JSONObject?>,
        updateCallback: () -> Unit
    ) {
        // Posters from every day are gathered into one list, so the same URL on two days starts
        // two loads.
        val allPosters = mutableListOf<PosterInfo>()
        dayDataList.forEach { dayData ->
            allPosters.addAll(getPostersFromDayData(dayData))
        }

        // With no posters at all, updateCallback is never called.
        if (allPosters.isEmpty()) {
            // 没有海报，直接返回
            return
        }

        // Completions are counted without checking the bitmap, so failed loads also count toward
        // the total.
        var loadedCount = 0
        val totalCount = allPosters.size

        allPosters.forEach { posterInfo ->
            // 宽高取自 PosterInfo，未提供时传 0
            val targetWidth = if (posterInfo.width > 0) posterInfo.width else 0
            val targetHeight = if (posterInfo.height > 0) posterInfo.height else 0

            // Example: days with 2, 0 and 1 posters give a total of 3, and updateCallback runs
            // after the third completion.
            ImageLoader.loadBitmapAsync(context, posterInfo.url, targetWidth, targetHeight) { _ ->
                loadedCount++
                // 每加载一张图片都更新计数，但只在全部完成后回调一次
                if (loadedCount >= totalCount) {
                    // 所有图片加载完成，统一更新一次 Widget
                    updateCallback()
                }
            }
        }
    }

    /**
     * 单格背景 Bitmap：实心 + 可选描边，自绘确保做圆角。
     * @param strokeWidthDp 描边宽度（dp）
     * @param widthPx 宽度（px），≤0 时为 40dp
     * @param heightPx 高度（px），≤0 时为 47dp
     */
    fun buildCellBgBitmap(
        context: Context,
        solidColor: Int,
        strokeColor: Int?,
        strokeWidthDp: Float = 1f,
        cornerRadiusDp: Float = POSTER_CORNER_DP,
        widthPx: Int = 0,
        heightPx: Int = 0
    ): Bitmap {
        // Default size at density 2.75: 40dp gives 110px and 47dp gives 129px, because 129.25 is
        // truncated.
        val density = context.resources.displayMetrics.density
        val w = if (widthPx <= 0) (40 * density).toInt() else widthPx
        val h = if (heightPx <= 0) (47 * density).toInt() else heightPx
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerRadiusDp * density
            setColor(solidColor)
            if (strokeColor != null) {
                // The stroke width is truncated to whole pixels, so 1dp at density 1.5 gives 1px.
                val strokePx = (strokeWidthDp * density).toInt()
                setStroke(strokePx, strokeColor)
            }
        }
        // The drawable is drawn onto a new ARGB_8888 bitmap the size of its bounds, so the rounded
        // corners outside the shape stay transparent.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bmp
    }

}
