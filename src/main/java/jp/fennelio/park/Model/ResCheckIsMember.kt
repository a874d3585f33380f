/*
 * Serializable pair of a Status and a Member0004; neither field has a default, so both are
 * required when decoding.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class ResCheckIsMember(
    var status:Status,
    var member: Member0004,
)
