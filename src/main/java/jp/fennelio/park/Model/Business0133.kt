/*
 * Holds one business's reservation, clinic status and waiting figures as a serializable data class
 * whose fields are all nullable and default to null.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx decoding accepts input that omits any field.
 */
@Serializable
data class Business0133(
    var business_no: String? = null,
    var business_name: String? = null,
    var reserve_mode: Int? = null,
    var clinic_status: String? = null,
    var clinic_status_type: Int? = null,
    var waiting_person: Int? = null,
    var wait_time: Int? = null,
    var unit_name: String? = null,
    var wait_time_disp_flg: Int? = null,
    var examine_time: Int? = null
)
