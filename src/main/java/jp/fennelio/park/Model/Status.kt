/*
 * Serializable status record: datetime string, integer return code and error message.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class Status(
    var current_datetime: String,
    var return_code: Int,
    var error_message : String
)
