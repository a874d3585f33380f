/*
 * Serializable pairing of a uuid string with a list of Clinic0133 entries.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class Member0133(var uuid :String, var clinics :List<Clinic0133>){}
