// Stand-in for androidx.fragment's FragmentActivity, which only Google's repository serves.
package androidx.fragment.app

import android.app.Activity

/**
 * Lacks the library's fragment manager.
 */
open class FragmentActivity : Activity()
