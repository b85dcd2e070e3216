// Stand-in for androidx.core's ContextCompat, which only Google's repository serves.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    /**
     * Needs API 28, unlike the library's version.
     */
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
