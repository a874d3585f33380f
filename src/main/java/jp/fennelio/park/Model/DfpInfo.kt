/*
 * Serializable record for one ad slot: page name, position, unit id, margin and height.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class  DfpInfo(
    var ad_page_name: String,
    var ad_position: String,
    var ad_unit_id: String,
    var margin: Int,
    var height: Int
)
