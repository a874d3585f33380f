/*
 * Serializable member record; question and contact may be omitted when decoding and then default
 * to null.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
 data class Member0004(var is_member :Int, var member_type :String,
                          var question :String? = null, var contact :String? = null){}
