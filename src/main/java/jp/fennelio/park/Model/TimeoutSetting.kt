/*
 * Serializable pair of integer settings: application timeout and HTTP access wait time.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class TimeoutSetting(
    var appli_timeout: Int,
    var http_access_wait_time: Int
)
