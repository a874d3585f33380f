/*
 * Serializable per-category count of new messages, carrying both the category id and its code.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class NewMessageDetail(
    var category_id: Int,
    var category_code: String,
    var new_message_num: Int
)
