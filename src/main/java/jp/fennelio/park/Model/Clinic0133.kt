/*
 * Serializable clinic data where decoding requires owner_id and businesses, while clinic_name and
 * iticket_system_kbn default to null.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class Clinic0133 (
    var owner_id: String,
    var clinic_name: String? = null,
    var iticket_system_kbn: Int?  = null,
    var businesses: List<Business0133>
)
