/*
 * Serializable clinic search parameters; every field is nullable and defaults to null, and
 * latitude and longitude are held as strings.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

@Serializable
data class ParamSearchClinic(
    var owner_id: String? = null,
    var search_word: String? = null,
    var offset: Int? = null,
    var latitude: String? = null,
    var longitude: String? = null
)
