/*
 * Serializable pair of a Status and a list of NewMessageDetail entries, held in the field named
 * message.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class ResNewMessage(
    var status:Status,
    var message: List<NewMessageDetail>,
)
