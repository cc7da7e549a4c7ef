// Stand-in for androidx.core's ContextCompat (served by no registry here): the one member called.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
