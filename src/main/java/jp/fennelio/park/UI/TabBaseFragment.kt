/*
 * Open Fragment base class with three public mutable fields, initially false, null and zero.
 */
package jp.fennelio.park.UI

import androidx.fragment.app.Fragment

open class TabBaseFragment : Fragment()  {
    var isPopToRootProcessing: Boolean = false
    var rootFragment: TabBaseFragment? = null
    var lastBackStackEntryCount = 0
}
