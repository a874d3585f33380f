/*
 * Serializable membership flag; member_id is optional and becomes null when absent from decoded
 * input.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class  Member0000(
    var   is_member : Int,
    var   member_id  : Int? = null
)
