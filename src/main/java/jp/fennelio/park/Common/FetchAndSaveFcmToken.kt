/*
 * Fetches the FCM token, then saves it; any Exception is swallowed silently.
 */
package jp.fennelio.park.Common

suspend fun fetchAndSaveFcmToken() {
    try {
        val tokenTask = getFcmTokenAsync()
        // A null result throws here, so saving is skipped.
        val token = tokenTask.result!!
        saveFcmToken(token)
    } catch (e: Exception) {
        // 取得・保存に失敗した場合は何もしない
    }

}
