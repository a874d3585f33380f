/*
 * Serializable startup check response; timeout_setting defaults to null, so its JSON key may be
 * absent when decoding.
 */
package jp.fennelio.park.Model

@kotlinx.serialization.Serializable
data class ResStartupCheck(
    var status: Status,
    var member: Member0000,
    var application_info: ApplicationInfo,
    var dfp_infos: List<DfpInfo>,
    var timeout_setting: TimeoutSetting? = null,
)
