/*
 * Wraps the app's HTTP API: callApi turns a four-digit request name into a path under apiBaseUrl,
 * fills path placeholders and fixed body fields from app-wide state, and sends the request through
 * getApi, postApi, putApi or deleteApi, depending on which name list holds it. A few names are
 * sent to dedicated functions that build their own URL or body before reaching the same four
 * senders. Each sender returns the response body. For most failure statuses it returns the error
 * body instead, and it throws only on 408, 502 or 503 or when the error body is empty. apiLastTime
 * is updated for each name that callApi accepts. checkMaintenance makes its own request and does
 * not use the name table.
 */
package jp.fennelio.park.Common

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.fennelio.park.Model.ParamSearchClinic
import jp.fennelio.park.Model.ResCheckIsMember
import jp.fennelio.park.UI.MapAndLocationFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The API server. The system property park.api.base points the app at another one (tests and the
 * README's start use the stand-in in stubs/ on this machine).
 */
val apiBaseUrl: String get() = System.getProperty("park.api.base", "https://app-server.example/cloud/")
/**
 * Earliest timestamp, in the same pattern that df parses, used as the starting value for every
 * apiLastTime entry.
 */
const val minDateStr = "1900-01-01T00:00:00+09:00"
/**
 * Request name to relative path. The literal (:member_id) is replaced with memberId when a request
 * is built, so a path like api_app/v2/members/(:member_id)/families.json becomes
 * api_app/v2/members/<id>/families.json.
 */
val apiUrls = mapOf(
    "0000" to "api_app/v2/members/check_upgrade_message.json",
    "0001" to "api_app/v2/telephone_auths.json",
    "0002" to "api_app/v2/telephone_auths.json",
    "0004" to "api_app/v2/members.json",
    "0100" to "api_app/v2/members/(:member_id).json",
    "0101" to "api_app/v2/members.json",
    "0102" to "api_app/v2/members/transfer.json",
    "0103" to "api_app/v2/members/(:member_id).json",
    "0105" to "api_app/v2/members/(:member_id)/secret_question.json",
    "0106" to "api_app/v2/members/(:member_id).json",
    "0110" to "api_app/v2/members/(:member_id)/families.json",
    "0111" to "api_app/v2/members/(:member_id)/families.json",
    "0112" to "api_app/v2/members/(:member_id)/families.json",
    "0113" to "api_app/v2/members/(:member_id)/families.json",
    "0120" to "api_app/v2/members/(:member_id)/member_clinics.json",
    "0121" to "api_app/v2/members/(:member_id)/member_clinics.json",
    "0130" to "api_app/v2/members/(:member_id)/iclinics.json",
    "0131" to "api_app/v2/members/(:member_id)/member_clinics.json",
    "0132" to "api_app/v2/members/(:member_id)/member_clinics.json",
    "0133" to "api_app/v2/members/(:member_id)/business_statuses.json",
    "0200" to "api_app/v2/members/(:member_id)/bookings.json",
    "0300" to "api_app/v2/clinics.json",
    "0500" to "api_app/v2/iticket_messages.json",
    "0505" to "api_app/v2/iticket_info_category_new_messages.json",
    "0601" to "api_app/v2/members/(:member_id)/inquirys.json"
)
/**
 * Shared formatter whose XXX zone pattern accepts offsets written like +09:00, which minDateStr
 * uses.
 */
val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
/**
 * Parsed once when the file's globals are first initialised; a string that did not match df would
 * throw ParseException at that point.
 */
val minDate = df.parse(minDateStr)

/**
 * Names sent as POST with a JSON body. A name that is in none of these three lists, such as 0110,
 * falls through to GET in callApi.
 */
val postApis = listOf("0002", "0003", "0101", "0102", "0111", "0131", "0201", "0601")
val putApis = listOf("0103", "0105", "0112", "0121")
/**
 * Names that go through deleteApi, which sends a POST carrying a DELETE override header rather
 * than a real DELETE.
 */
val deleteApis = listOf("0106", "0113", "0132", "0202")

/**
 * Last request time per name, with the same keys as apiUrls, each starting at minDate; callApi
 * overwrites an entry with the current time on every accepted call.
 */
val apiLastTime = mutableMapOf(
    "0000" to minDate,
    "0001" to minDate,
    "0002" to minDate,
    "0004" to minDate,
    "0100" to minDate,
    "0101" to minDate,
    "0102" to minDate,
    "0103" to minDate,
    "0105" to minDate,
    "0106" to minDate,
    "0110" to minDate,
    "0111" to minDate,
    "0112" to minDate,
    "0113" to minDate,
    "0120" to minDate,
    "0121" to minDate,
    "0130" to minDate,
    "0131" to minDate,
    "0132" to minDate,
    "0133" to minDate,
    "0200" to minDate,
    "0300" to minDate,
    "0500" to minDate,
    "0505" to minDate,
    "0601" to minDate
)

/**
 * Returns null only for a name missing from apiUrls. Otherwise it returns the body string from the
 * chosen sender, or from the dedicated function for 0002, 0004, 0103, 0300 and 0505.
 * fragmentForPermission is used only by 0300.
 */
suspend fun callApi(name: String, param: String, fragmentForPermission: MapAndLocationFragment? = null): String? {
    // The work runs as a GlobalScope job and the caller suspends on await. Cancelling the caller's
    // scope does not cancel the job itself.
    return GlobalScope.async {
        if (!apiUrls.containsKey(name)) return@async null
        // Stamped before dispatch, so the special-cased names below and any request that later
        // throws are recorded too.
        apiLastTime[name] = Date()
        when (name) {
            "0002" -> {
                return@async postAuthInfo(param)
            }
            "0004" -> {
                return@async checkIsMember()
            }
            "0103" -> {
                // 会員情報更新
                val newParam = param.replace(
                    ":\"user_agent\"",
                    ":\"" + userAgent() + "\""
                )
                // The replacement matches only a colon directly followed by the quoted text
                // user_agent. For example, {"ua":"user_agent"} becomes {"ua":"<agent>"}, while a
                // space after the colon would leave it unchanged.
                return@async updateMember(newParam, false)
            }
            "0300" -> {
                return@async searchClinic(param, fragmentForPermission)
            }
            "0505" -> {
                // home
                return@async checkNewMessage()
            }
        }
        // Non-null here because the key was checked at the top.
        var url = apiUrls[name]!!
        // The body must be a JSON object. Invalid JSON is logged and rethrown to the caller, and
        // no request is sent.
        val obj: MutableMap<String, Any>? = try {
            // Now convert JSON to a Map
            gsonDoubleToInt.fromJson(param, object : TypeToken<MutableMap<String, Any>?>() {}.type)
        } catch (e: JsonSyntaxException) {
            Log.d("JSON Parse Error", e.message.toString())
            throw e
        }

        // Path placeholders are filled before the body fields below are overwritten.
        if (url.indexOf("(:member_id)") >= 0) {
            url = url.replace("(:member_id)", memberId)
        }
        // A parse that yields null, for example an empty JSON text, continues as an empty map.
        val newObj = obj ?: mutableMapOf()
        // Every generic request carries uuid, whether or not the caller supplied it. For GET it
        // therefore also appears in the query string.
        newObj["uuid"] = getUUID()
        // These placeholder values are read from the body and cast to String. A numeric or null
        // value for a present key throws ClassCastException or NullPointerException.
        if (newObj.containsKey("owner_id")) {
            url = url.replace("(:owner_id)", newObj["owner_id"] as String)
        }
        if (newObj.containsKey("business_no")) {
            url = url.replace("(:business_no)", newObj["business_no"] as String)
        }
        if (newObj.containsKey("booking_id")) {
            url = url.replace("(:booking_id)", newObj["booking_id"] as String)
        }
        if (newObj.containsKey("id")) {
            url = url.replace("(:id)", newObj["id"] as String)
        }
        // The five fields from here down are overwritten only when the caller already put the key
        // in the body. Their presence acts as a request to fill them from app state.
        if (newObj.containsKey("member_id")) {
            newObj["member_id"] = memberId
        }
        if (newObj.containsKey("user_agent")) {
            newObj["user_agent"] = userAgent()
        }
        if (newObj.containsKey("version")) {
            newObj["version"] = version()
        }
        if (newObj.containsKey("os")) {
            newObj["os"] = osVersion()
        }
        if (newObj.containsKey("fcm_token")) {
            newObj["fcm_token"] = fcmToken
        }

        // The map is serialised back to JSON, so key order and number formatting follow
        // gsonDoubleToInt rather than the caller's original text.
        val newParam = try {
            // Convert the Map back to JSON
            gsonDoubleToInt.toJson(newObj)
        } catch (e: JsonSyntaxException) {
            Log.d("JSON Parse Error", e.message.toString())
            throw e
        }
        Log.d("***API：name", name)
        Log.d("***API：url", url)
        Log.d("***API:param", newParam)

        // The special-cased names never reach this check, because each of them returned from the
        // when block above.
        if (postApis.indexOf(name) >= 0) {
            return@async postApi(url, newParam)
        } else if (putApis.indexOf(name) >= 0) {
            return@async putApi(url, newParam)
        } else if (deleteApis.indexOf(name) >= 0) {
            return@async deleteApi(url, newParam)
        } else {
            // GET
            url += queryStringFromMap(newObj)
            // The whole body map, including the injected uuid, becomes the query string, and no
            // body is sent.
            return@async getApi(url)
        }
    }.await()
}
/**
 * The URL is relative, and apiBaseUrl is prefixed here. The result is the decoded UTF-8 body,
 * either from a success or from a failure that carried a body.
 */
suspend fun getApi(url: String): String {
    Log.d("****API GET: url", url)
    // The system property is read once per call, before the job starts, so a change to it applies
    // from the next request.
    val baseUrl = apiBaseUrl
    return GlobalScope.async {
        // Fuel timeouts are in milliseconds, so both the connect and read limits are 100 seconds.
        val (_, _, result) = (baseUrl + url)
            .httpGet()
            .timeout(100000)
            .timeoutRead(100000)
            .awaitStringResponseResult(Charsets.UTF_8)

        when (result) {
            is Result.Failure  -> {
                val error = result.error
                val ex = error.exception
                val message = error.message
                println("An error of type $ex happened: $message")
                // The status comes from whatever response Fuel attached to the error.
                val status = error.response.statusCode
                // 408, 502 and 503 always throw the FuelError, even when they carry a body, so
                // callers can tell these statuses apart from a normal reply.
                when (status) {
                    408 -> throw error
                    502 -> throw error
                    503 -> throw error
                    else -> {
                        var ret = ""
                        // For every other failing status, such as 400 with body {"error":1}, that
                        // body is returned exactly like a success string, and callers must inspect
                        // its content.
                        if (error.errorData.size > 0) {
                            ret = String(error.errorData, Charset.forName("UTF-8"))
                            Log.d("error response", ret)
                        }
                        // A failure with no body has nothing to return, so the original FuelError
                        // propagates.
                        if (ret == "") throw error
                        ret
                    }
                }
            }
            is Result.Success -> result.value
        }
    }.await()
}
/**
 * Same status handling as getApi. jsonBody sends param as the JSON request body.
 */
suspend fun postApi(url: String, param: String = ""): String {
    Log.d("****API POST: url", url)
    Log.d("****API POST: param", param)
    val baseUrl = apiBaseUrl
    return GlobalScope.async {
        val (_, _, result) = (baseUrl + url)
            .httpPost()
            .jsonBody(param)
            .timeout(100000)
            .timeoutRead(100000)
            .awaitStringResponseResult(Charsets.UTF_8)

        when (result) {
            is Result.Failure  -> {
                val error = result.error
                val ex = error.exception
                val message = error.message
                println("An error of type $ex happened: $message")
                val status = error.response.statusCode
                when (status) {
                    408 -> throw error
                    502 -> throw error
                    503 -> throw error
                    else -> {
                        var ret = ""
                        if (error.errorData.size > 0) {
                            ret = String(error.errorData, Charset.forName("UTF-8"))
                            Log.d("error response", ret)
                        }
                        if (ret == "") throw error
                        ret
                    }
                }
            }
            is Result.Success -> result.value
        }
    }.await()
}
/**
 * Same status handling as getApi, sending param as a JSON PUT body.
 */
suspend fun putApi(url: String, param: String = ""): String {
    Log.d("****API PUT: url", url)
    Log.d("****API PUT: param", param)
    val baseUrl = apiBaseUrl
    return GlobalScope.async {
        val (_, _, result) = (baseUrl + url)
            .httpPut()
            .jsonBody(param)
            .timeout(100000)
            .timeoutRead(100000)
            .awaitStringResponseResult(Charsets.UTF_8)

        when (result) {
            is Result.Failure  -> {
                val error = result.error
                val ex = error.exception
                val message = error.message
                println("An error of type $ex happened: $message")
                val status = error.response.statusCode
                when (status) {
                    408 -> throw error
                    502 -> throw error
                    503 -> throw error
                    else -> {
                        var ret = ""
                        if (error.errorData.size > 0) {
                            ret = String(error.errorData, Charset.forName("UTF-8"))
                            Log.d("error response", ret)
                        }
                        if (ret == "") throw error
                        ret
                    }
                }
            }
            is Result.Success -> result.value
        }
    }.await()
}
/**
 * Same status handling as getApi.
 */
suspend fun deleteApi(url: String, param: String = ""): String {
    Log.d("****API DELETE: url", url)
    Log.d("****API DELETE: param", param)
    val baseUrl = apiBaseUrl
    return GlobalScope.async {
        // The request goes out as POST, and the X-HTTP-Method-Override header asks the server to
        // treat it as DELETE.
        val (_, _, result) = (baseUrl + url)
            .httpPost()
            .header(mapOf(
                "X-HTTP-Method-Override" to "DELETE"
            ))
            .jsonBody(param)
            .timeout(100000)
            .timeoutRead(100000)
            .awaitStringResponseResult(Charsets.UTF_8)

        when (result) {
            is Result.Failure  -> {
                val error = result.error
                val ex = error.exception
                val message = error.message
                println("An error of type $ex happened: $message")
                val status = error.response.statusCode
                when (status) {
                    408 -> throw error
                    502 -> throw error
                    503 -> throw error
                    else -> {
                        var ret = ""
                        if (error.errorData.size > 0) {
                            ret = String(error.errorData, Charset.forName("UTF-8"))
                            Log.d("error response", ret)
                        }
                        if (ret == "") throw error
                        ret
                    }
                }
            }
            is Result.Success -> result.value
        }
    }.await()
}

// *******************************************************************************************************************
// API call
// *******************************************************************************************************************

// 0000
suspend fun startupCheck(): String {
    // Sends a GET for name 0000 whose query is built by hand from device and app data. It does not
    // go through callApi, so apiLastTime is not updated.
    return GlobalScope.async {
        val application_name = "iticket_app_for_android"
        val model_name = Build.MODEL
        val os_version = Build.VERSION.RELEASE

        try {
            // A token is fetched only while fcmToken is empty. A failure is printed and swallowed,
            // and the request still goes out with whatever fcmToken holds.
            if (fcmToken == "") {
                val fcm = async {
                    fetchAndSaveFcmToken()
                }
                fcm.await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val uuid = getUUID()
        val appVersion = version()
        // Values are appended directly into the query without encoding, in this fixed order.
        val url = apiUrls["0000"] +
                "?uuid=$uuid" +
                "&version=$appVersion" +
                "&application_name=$application_name" +
                "&fcm_token=$fcmToken" +
                "&model_name=$model_name" +
                "&os_version=$os_version"
        getApi(url)
    }.await()
}

// 0002
suspend fun postAuthInfo(param: String): String {
    // Used for 0002. It adds uuid and POSTs the body.
    return GlobalScope.async {
        val url = apiUrls["0002"]!!
        val obj: MutableMap<String, Any>? = try {
            // Now convert JSON to a Map
            gsonDoubleToInt.fromJson(param, object : TypeToken<MutableMap<String, Any>?>() {}.type)
        } catch (e: JsonSyntaxException) {
            Log.d("JSON Parse Error", e.message.toString())
            throw e
        }

        // A null parse result continues as an empty map.
        val newParam = obj ?: mutableMapOf()
        newParam["uuid"] = getUUID()
        val newParamJson = try {
            // Convert the Map back to JSON
            gsonDoubleToInt.toJson(newParam)
        } catch (e: JsonSyntaxException) {
            Log.d("JSON Parse Error", e.message.toString())
            throw e
        }
        // The body must contain contact as a string, or this cast throws before any request is
        // made. The saved value is what checkIsMember later reads, so 0002 has to run before 0004.
        saveText("contact", newParam["contact"] as String)
        postApi(url, newParamJson)
    }.await()
}

// 0004
suspend fun checkIsMember(): String {
        // Used for 0004. It asks the server about the stored contact and returns the response
        // re-encoded, with member.contact replaced by that stored value.
        return GlobalScope.async {
            val contact = loadText("contact")
            val url = "${apiUrls["0004"]!!}?contact=$contact&uuid=${getUUID()}"
            val jsonResponse = getApi(url)
            // The response is decoded with nonstrictJson, then encoded again with the default
            // Json, so the returned text holds only fields known to ResCheckIsMember.
            val res = nonstrictJson().decodeFromString(ResCheckIsMember.serializer(), jsonResponse)
            res.member.contact = contact
            Json.encodeToString(ResCheckIsMember.serializer(), res)
        }.await()
}

// 0103
suspend fun updateMember(param: String, isUpdateFcmToken: Boolean = false): String {
    // Used for 0103, with the member id taken from memberId. uuid is always added, and fcm_token
    // only when isUpdateFcmToken is true. callApi always passes false.
    return GlobalScope.async {
        val url = (apiUrls["0103"]!!).replace("(:member_id)", memberId)
        val obj: MutableMap<String, Any>? = try {
            // Now convert JSON to a Map
            gsonDoubleToInt.fromJson(param, object : TypeToken<MutableMap<String, Any>?>() {}.type)
        } catch (e: JsonSyntaxException) {
            Log.d("JSON Parse Error", e.message.toString())
            throw e
        }

        val newParam = obj ?: mutableMapOf()
        newParam["uuid"] = getUUID()
        if (isUpdateFcmToken) {
            newParam["fcm_token"] = fcmToken
        }
        val newParamJson = try {
            // Convert the Map back to JSON
            gsonDoubleToInt.toJson(newParam)
        } catch (e: JsonSyntaxException) {
            Log.d("JSON Parse Error", e.message.toString())
            throw e
        }
        putApi(url, newParamJson)
    }.await()
}
// 0133
suspend fun getMemberIclinicBusinesses(): String? {
    // Goes through callApi, so it takes the generic GET path: the member id is put into the path
    // and uuid is set again by callApi.
    return GlobalScope.async {
        val param = "{uuid: ${getUUID()}}"
        return@async callApi("0133", param)
    }.await()
}


// 0300
suspend fun searchClinic(param: String? = null, fragmentForPermission: MapAndLocationFragment? = null): String {
    // Used for 0300. A null param sends a bare GET of the clinics path with no query string.
    return GlobalScope.async {
        if (param != null) {
            val data = nonstrictJson().decodeFromString(ParamSearchClinic.serializer(), param)
            // The device location is filled in only when owner_id is null or empty and a fragment
            // was passed; otherwise the caller's latitude and longitude are kept.
            if (data.owner_id == null || data.owner_id == "") {
                if (fragmentForPermission != null) {
                    val lm = fragmentForPermission.locationManager
                    val act = fragmentForPermission.requireActivity()

                    // 位置情報は、ロケーションマネージャーがあり、GPSが有効で、
                    // 位置情報の使用が許可されている場合のみ取得する
                    if (lm != null &&
                        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            act.checkSelfPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED)
                    ) {
                        // GPS優先、なければNW
                        val gpsLocation: Location? = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        val networkLocation: Location?  = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        // The GPS fix is preferred, with the network provider's fix as fallback.
                        // When both are null, the coordinates are left as the caller sent them.
                        val location: Location? = gpsLocation ?: networkLocation
                        if (location != null) {
                            data.latitude   =   location.latitude.toString()
                            data.longitude  =   location.longitude.toString()
                        }
                    }
                }
            }

            // The updated data is encoded and then read back through gsonDoubleToInt into a map,
            // so queryStringFromMap gets the same shape that callApi passes it.
            val params = Json.encodeToString(ParamSearchClinic.serializer(), data)

            var params_map : Map<String, Any?>? = null
            try {
                params_map = gsonDoubleToInt.fromJson(
                    params,
                    object : TypeToken<MutableMap<String, Any?>?>() {}.type
                )
            } catch (e: JsonSyntaxException) {
                // A conversion failure is only printed, and params_map stays null when it reaches
                // queryStringFromMap.
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Unlike the generic path in callApi, no uuid is added to this query.
            val queryString = queryStringFromMap(params_map)
            val url = apiUrls["0300"].toString() +queryString
            return@async  getApi(url)
        } else {
            return@async  getApi(apiUrls["0300"]!!)
        }

    }.await()
}

// 0505
suspend fun checkNewMessage(): String {
    // Used for 0505, as a GET filtered by memberId.
    return GlobalScope.async {
        val time = lastBrowseTime
        // lastBrowseTime is appended right after the member id with no separator, so its text
        // becomes part of the query exactly as stored.
        val url = "${apiUrls["0505"].toString()}?member_id=${memberId}${time}"
        return@async getApi(url)
    }.await()
}

/**
 * Logged in means memberId is non-empty.
 */
fun isLogin():Boolean {
    if (memberId == "") {
        return false
    } else {
        return true
    }
}


/**
 * Returns a maintenance message when the server answers 503, and null for any other status or for
 * an unexpected exception. It runs on the IO dispatcher of the caller's coroutine, not as a
 * GlobalScope job.
 */
suspend fun checkMaintenance(): String? {
    return withContext(Dispatchers.IO) {
        val maintenanceMess = "ご不便をおかけし申し訳ございません。しばらくお待ちください。"
        try {
            // Uses apiBaseUrl plus a fixed path. It does not use the apiUrls table and is not
            // tracked in apiLastTime.
            val (_, response, result) = (apiBaseUrl + "check_maintenance")
                .httpGet()
                .timeout(100000)
                .timeoutRead(100000)
                .awaitStringResponseResult()

            if (response.statusCode == 503) {
                // On 503 the body can come through either result branch, so both are read into one
                // string.
                val jsonString = when (result) {
                    is Result.Success -> result.value
                    is Result.Failure -> String(result.error.errorData, Charsets.UTF_8)
                }
                // The fixed Japanese text is the fallback when the 503 body is blank.
                if (jsonString.isBlank()) {
                    return@withContext maintenanceMess
                }
                // An unparsable body gives null here, and a parsed object without a message also
                // falls back to the fixed text.
                val maintenanceResponse = runCatching {
                    Gson().fromJson(jsonString, MaintenanceResponse::class.java)
                }.getOrNull()

                maintenanceResponse?.message ?: maintenanceMess
            } else {
                null
            }

        } catch (e: FuelError) {
            // Handles a FuelError thrown while the request is made: a 503 reads its message from
            // the error body, and any other status gives null.
            if (e.response.statusCode == 503) {
                val jsonString = String(e.errorData, Charsets.UTF_8)
                val maintenanceResponse = Gson().fromJson(jsonString, MaintenanceResponse::class.java)
                maintenanceResponse.message
            } else {
                null
            }
        } catch (e: Exception) {
            // Any other exception is logged and treated as no maintenance.
            Log.d("Error: ", e.message.toString())
            null
        }
    }
}
