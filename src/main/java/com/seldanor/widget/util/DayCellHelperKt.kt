/*
 * Extension helpers for the day cell: converting dp to pixels, choosing which corners of each
 * poster slot are rounded, and rounding chosen corners of a bitmap. setupPosterLayout uses all
 * three together, and addRoundCorners takes its four radii in the same order that
 * posterCornerRadiiForSlot returns them.
 */
@file:JvmName("DayCellHelperKt")

package com.seldanor.widget.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build

/**
 * Multiplies by display density; 6dp at density 3 gives 18px.
 */
fun Float.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density

/**
 * 按海报数量和槽位返回四角圆角 (topLeft, topRight, bottomRight, bottomLeft)。
 */
internal fun posterCornerRadiiForSlot(posterCount: Int, slotIndex: Int, radiusPx: Float): FloatArray {
    val r = radiusPx
    val z = 0f
    // Only the outer corners of the combined poster block are rounded. For example, with three
    // posters slot 0 gets only top-left and slot 1 only bottom-left. Unknown counts round all four
    // corners.
    return when (posterCount) {
        1 -> floatArrayOf(r, r, r, r)
        2 -> when (slotIndex) {
            0 -> floatArrayOf(r, r, z, z)
            else -> floatArrayOf(z, z, r, r)
        }
        3 -> when (slotIndex) {
            0 -> floatArrayOf(r, z, z, z)
            1 -> floatArrayOf(z, z, z, r)
            else -> floatArrayOf(z, r, r, z)
        }
        4 -> when (slotIndex) {
            0 -> floatArrayOf(r, z, z, z)
            1 -> floatArrayOf(z, r, z, z)
            2 -> floatArrayOf(z, z, z, r)
            else -> floatArrayOf(z, z, r, z)
        }
        else -> floatArrayOf(r, r, r, r)
    }
}

/** Bitmap 四角圆角，(topLeft, topRight, bottomRight, bottomLeft) */
fun Bitmap.addRoundCorners(topLeft: Float = 0f, topRight: Float = 0f, bottomRight: Float = 0f, bottomLeft: Float = 0f): Bitmap {
    if (width <= 0 || height <= 0 || isRecycled) return this
    val w = width.toFloat()
    val h = height.toFloat()
    // Radii are clamped to half the shorter side; for a 100x60 bitmap the largest radius is 30.
    val maxR = minOf(w, h) / 2
    val tl = topLeft.coerceIn(0f, maxR)
    val tr = topRight.coerceIn(0f, maxR)
    val br = bottomRight.coerceIn(0f, maxR)
    val bl = bottomLeft.coerceIn(0f, maxR)
    if (tl == 0f && tr == 0f && br == 0f && bl == 0f) return this

    // 硬件位图先复制为 ARGB_8888 再绘制，绘制后回收该副本
    val copied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        config == Bitmap.Config.HARDWARE) {
        this.copy(Bitmap.Config.ARGB_8888, false)
    } else {
        this
    }
    val didCopy = copied !== this

    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = BitmapShader(copied, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    val path = Path().apply {
        // Path takes an x and y radius for each corner, in the order top-left, top-right,
        // bottom-right, bottom-left.
        addRoundRect(
            RectF(0f, 0f, w, h),
            floatArrayOf(tl, tl, tr, tr, br, br, bl, bl),
            Path.Direction.CW
        )
    }
    canvas.drawPath(path, paint)
    // Only the temporary copy is recycled; the receiver bitmap is left as it is and the new output
    // bitmap is returned.
    if (didCopy && !copied.isRecycled) copied.recycle()
    return output
}
