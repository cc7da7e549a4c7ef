// Stand-in for androidx.core's colour extension (served by no registry here): the one member called.
@file:JvmName("ColorKt")

package androidx.core.graphics

import android.graphics.Color

fun String.toColorInt(): Int = Color.parseColor(this)
