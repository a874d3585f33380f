/*
 * Serializable holder for a version string, an integer flag and two optional message strings.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

/**
 * Keys match property names, and absent message fields decode as null.
 */
@Serializable
data class ApplicationInfo(
    var application_version:String,
    var update_required_flg:Int,
    var message_title:String? = null,
    var message_text:String?= null
)
