package jp.fennelio.park.Common

/**
 * containing variable to preserve maintenance info
 *
 * @property maintenance メンテナンス状況
 * @property message メッセージ
 */
data class MaintenanceResponse(
    val maintenance: Boolean,
    val message: String)
