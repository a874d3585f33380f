/*
 * Holds one clinic record keyed by owner_id; every other field is optional and defaults to null.
 */
package jp.fennelio.park.Model

import kotlinx.serialization.Serializable

/**
 * When decoding, owner_id must be present, while any defaulted field may be missing and stays
 * null.
 */
@Serializable
data class Clinic0300(
    var owner_id: String,
    var clinic_name: String? = null, // 病院名
    var address: String? = null, // 住所
    var tel: String? = null, // 電話番号
    var note_access: String? = null, // アクセスメモ
    var note_parking: String? = null, // 駐車場メモ
    var latitude: String? = null,   // 緯度
    var longitude: String? = null,  // 経度
    var iticket_system_kbn: Int? = null, // 選択区分
    var kamoku: String? =null // 診療科目
)
