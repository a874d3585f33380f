/*
 * Rechecks for new messages and updates MainActivity's notice tab icon; needs
 * mainApplication.mainActivity to be set.
 */
package jp.fennelio.park.UI

import jp.fennelio.park.Common.isNewMessage

internal suspend fun refreshNoticeBadge() {
    mainApplication.mainActivity!!.setTabNoticeBadge(isNewMessage(true))
}
