/*
 * Serializable clinic search response: a status, the returned clinics, and a separately carried
 * count.
 */
package jp.fennelio.park.Model

@kotlinx.serialization.Serializable
data class ResSearchClinic(
    var status: Status,
    var clinics: List<Clinic0300>,
    var count : Int
)
