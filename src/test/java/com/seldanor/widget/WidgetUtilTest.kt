/*
 * Tests two util helpers, query-parameter appending and replacing a colour's alpha by percent.
 * Each is called both as an extension and as a top-level function, so both forms must give the
 * same results.
 */
package com.seldanor.widget

import com.seldanor.widget.util.appendQueryParams
import com.seldanor.widget.util.withAlpha
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetUtilTest {
    @Test
    fun appendQueryParamsStartsOrExtendsTheQueryAndLeavesEmptyBase() {
        for (append in listOf<(String, Map<String, Any>) -> String>(String::appendQueryParams, ::appendQueryParams)) {
            // A base without a query gains a '?', and an empty value still writes 'seatId=' with
            // nothing after it; the linked map keeps the parameters in insertion order.
            assertEquals("seldanor://widget/detail?recordId=7&seatId=",
                append("seldanor://widget/detail", linkedMapOf("recordId" to "7", "seatId" to "")))
            assertEquals("seldanor://widget/view_field?a=1&theatreId=9", append("seldanor://widget/view_field?a=1", mapOf("theatreId" to 9)))
            // An empty base stays empty rather than becoming a bare query string.
            assertEquals("", append("", mapOf("theatreId" to 9)))
        }
    }

    @Test
    fun withAlphaReplacesAlphaByPercentAndRejectsOutOfRange() {
        for (alpha in listOf<(Int, Int) -> Int>(Int::withAlpha, ::withAlpha)) {
            // 50 percent gives alpha 0x7F (127), not 0x80, while the colour bits 0x123456 are kept
            // as they are.
            assertEquals(0x7F123456, alpha(0x80123456.toInt(), 50))
            assertEquals(0xFF123456.toInt(), alpha(0x00123456, 100))
            assertEquals(0x00123456, alpha(0xFF123456.toInt(), 0))
            // Percentages outside 0..100 throw instead of being clamped.
            for (outOfRange in intArrayOf(-1, 101)) {
                assertThrows(IllegalArgumentException::class.java) { alpha(0, outOfRange) }
            }
        }
    }
}
