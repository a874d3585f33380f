/*
 * Wraps one shared SharedPreferences instance in string and boolean helpers, and builds app state
 * on top of them. Every helper quietly does nothing, or returns "" or false, while dataStore is
 * null, so it must be assigned first. The UUID, member id and FCM token are cached in private
 * variables and also written to preferences; reset clears both. Last-browse times are kept as one
 * JSON map under a single key and are rewritten whole on each change. The clinic list is cached as
 * raw JSON with an expiry stored in epoch milliseconds.
 */
package jp.fennelio.park.Common

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.fennelio.park.Model.ResSearchClinic
import jp.fennelio.park.UI.MapAndLocationFragment

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

private var APP_UUID = ""
private var MEMBER_ID = ""
private var FCM_TOKEN = ""

/**
 * Assign this before calling any helper in this file; while it is null, saves are lost and loads
 * return defaults.
 */
var dataStore : SharedPreferences? = null

fun saveText(key: String, value: String){
    dataStore?.edit()?.apply {
        putString(key,value)
        apply()
    }
}

fun loadText(key:String) : String{
    return dataStore?.getString(key,"") ?: ""
}

fun saveBoolean(key : String , value : Boolean){
    dataStore?.edit()?.apply {
        putBoolean(key , value)
        apply()
    }
}

fun loadBoolean(key : String): Boolean {
    return dataStore?.getBoolean(key,false) ?: false
}

fun removeText(key: String) {
    dataStore?.edit()?.apply {
        remove(key)
        apply()
    }
}

/**
 * Callers must pass dateStr or date. dateStr wins when both are given, and date!! throws when both
 * are null. A Date formats to something like "2020/01/02 13:45.07".
 */
fun saveLastBrowseTime(key: String, date: Date? = null, dateStr: String? = null) {
    val current = getLastBrowseTimes()
    val valueStr = dateStr ?: SimpleDateFormat("yyyy/MM/dd HH:mm.ss", Locale.getDefault()).format(date!!)

    current[key] = valueStr

    try {
        val json = gsonDoubleToInt.toJson(current)
        saveText("last_browse_times", json)
    } catch(ex: JsonSyntaxException) {
        Log.d("JSON Parse Error", ex.message.toString())
        throw(ex)
    }
}

/**
 * A null parse result becomes an empty mutable map, so callers can always add entries to it.
 */
fun getLastBrowseTimes(): MutableMap<String, Any>  {
    val pastJson = loadText("last_browse_times")

    try {
        val res: MutableMap<String, Any>? = gsonDoubleToInt.fromJson(pastJson, object : TypeToken<MutableMap<String, Any>>() {}.type)
        return res ?: mutableMapOf()
    } catch (ex: JsonSyntaxException) {
        Log.d("JSON Parse Error", ex.message.toString())
        throw(ex)
    }
}

fun removeKeysLastBrowseTime(keys: List<String> ) {
    val current = getLastBrowseTimes()

    // Keys that are not in the map are ignored, and the whole map is then saved again.
    keys.forEach {
        current.remove(it)
    }

    try {
        val json = gsonDoubleToInt.toJson(current)
        saveText("last_browse_times", json)
    } catch(ex: JsonSyntaxException) {
        Log.d("JSON Parse Error", ex.message.toString())
        throw(ex)
    }
}

fun reset() {
    // The in-memory caches are cleared too; otherwise the getters would keep returning the old
    // values after the preferences are removed.
    APP_UUID = ""
    MEMBER_ID = ""
    FCM_TOKEN = ""

    removeText("uuid")
    removeText("member_id")
    removeText("fcm_token")
    removeText("contact") // 電話帳コンタクト
    removeText("common_ad_infos") // 広告情報
    removeText("last_browse_times") // 最終閲覧日時
    removeText("next_run_get_clinics") // 最終地図診療所情報取得
    removeText("next_review_dialog_display_date") // 次回アプリレビューダイアログ表示日付
    removeText("next_update_check_time") // 次回アップデートチェック日付
}

fun resetNextUpdateCheckTime(){
    removeText("next_update_check_time")
}

fun resetNextRunGetClinics(){
    removeText("next_run_get_clinics")
}

/**
 * Checks the memory cache first, then preferences, then a legacy "uuid" file under filesDir. A
 * preferences hit is not copied into APP_UUID.
 */
fun getUUID(applicationContext: Context? = null): String {
    if (APP_UUID.isNotBlank()) {
        return APP_UUID
    }

    val storedUuid = loadText("uuid")

    if (storedUuid.isNotEmpty()) return storedUuid

    // NOTE: migration の為、 UUID をファイルから取得
    applicationContext?.let {
        val file = File(it.filesDir, "uuid")
        Log.d("FilesDir", file.absolutePath)
        if (file.exists()){
            val fileData = file.readText()
            if (fileData.isNotBlank()) {
                // Copies the file value into preferences and the cache before deleting the file,
                // so later calls don't read the file. A failed delete is only logged.
                saveUUID(fileData)

                val result = file.delete()
                if(!result) Log.d("UUID", "Prev UUID file delete failed!")

                return fileData
            }
        }
    }

    return ""
}

fun saveUUID(uuid: String){
    APP_UUID = uuid
    saveText("uuid" , uuid)
}

fun getMemberId(): String {
    if (MEMBER_ID.isNotBlank()) {
        return MEMBER_ID
    }

    return loadText("member_id")
}

fun saveMemberId(memberId: String){
    MEMBER_ID = memberId
    saveText("member_id" , memberId)
}

fun getFcmToken(): String {
    if (FCM_TOKEN.isNotBlank()) {
        return FCM_TOKEN
    }

    return loadText("fcm_token")
}

fun saveFcmToken(fcmToken: String){
    FCM_TOKEN = fcmToken
    saveText("fcm_token" , fcmToken)
}

// 医療機関情報の取得
suspend fun getClinicList(fragmentForPermission: MapAndLocationFragment): ResSearchClinic? {
    val deferred = GlobalScope.async {
        val nextRun = loadText("next_run_get_clinics")
        val clinicData = loadText("0300.json")

        // The cache is used only when both stored values exist and the stored expiry in
        // milliseconds is later than now.
        val useCache = clinicData != "" && nextRun != "" && Date(nextRun.toLong()) > Date()
        if(!useCache) {
            try {
                val res = searchClinic(fragmentForPermission = fragmentForPermission)
                // The response is decoded before it is saved, so a response that fails to decode
                // is not cached.
                val result = nonstrictJson().decodeFromString(ResSearchClinic.serializer(), res)
                saveText("0300.json", res)

                // Sets the expiry 24 hours ahead. Date.time is epoch milliseconds, so the time
                // zone does not change the stored value.
                val tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"),Locale.JAPAN)
                tokyo.add(Calendar.HOUR, 24)
                val expireTime = tokyo.time

                saveText("next_run_get_clinics", expireTime.time.toString())

                return@async result
            } catch (e: FuelError) {
                Log.e("getClinicList Error", e.message.toString())
            } catch (e: Exception) {
                Log.e("getClinicList Error", e.message.toString())
            }
        }

        // Returns null when nothing was ever cached.
        return@async if (clinicData != "" && clinicData.isNotEmpty()) {
                nonstrictJson().decodeFromString(ResSearchClinic.serializer(), clinicData)
            } else null
    }
    return deferred.await()
}

/**
 * Unlike the clinic expiry, this is stored as a formatted local time string rather than as
 * milliseconds.
 */
fun saveNextUpdateCheckTime(){
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    calendar.add(Calendar.HOUR_OF_DAY, 24)
    val nextUpdateCheckTime = calendar.time
    val nextUpdateCheckTimeStr = SimpleDateFormat("yyyy/MM/dd HH:mm.ss", Locale.getDefault()).format(nextUpdateCheckTime)
    saveText("next_update_check_time", nextUpdateCheckTimeStr)
}

fun getNextUpdateCheckTime(): String {
    return loadText("next_update_check_time")
}

fun saveIsApplicationForeground(isApplicationForeground: Boolean){
    saveBoolean("is_application_foreground", isApplicationForeground)
}

fun getIsApplicationForeground(): Boolean{
    return loadBoolean("is_application_foreground")
}
