/*
 * Serializable pair of a Status and a Member0133; neither field has a default, so both are
 * required when decoding.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class ResMemberIClinicBusinesses(
    var status:Status,
    var member: Member0133,
)
