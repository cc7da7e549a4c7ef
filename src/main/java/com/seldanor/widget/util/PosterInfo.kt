package com.seldanor.widget.util

/**
 * 海报信息数据类
 */
data class PosterInfo(
    val url: String,
    val width: Int = 0,
    val height: Int = 0
)
