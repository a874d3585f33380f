/*
 * Callable object that forwards to resetNextUpdateCheckTime; MainActivity's reset confirmation
 * dialog invokes it.
 */
package jp.fennelio.park.UI

import jp.fennelio.park.Common.resetNextUpdateCheckTime

internal object ResetUpdateCheckTimeAction : () -> Unit {
    override fun invoke() {
        resetNextUpdateCheckTime()
    }
}
