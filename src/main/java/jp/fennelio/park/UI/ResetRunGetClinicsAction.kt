/*
 * Callable object that forwards to resetNextRunGetClinics; MainActivity's reset confirmation
 * dialog invokes it.
 */
package jp.fennelio.park.UI

import jp.fennelio.park.Common.resetNextRunGetClinics

internal object ResetRunGetClinicsAction : () -> Unit {
    override fun invoke() {
        resetNextRunGetClinics()
    }
}
