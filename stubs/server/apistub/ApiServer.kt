// Stand-in for the app's API server (https://app-server.example/cloud/), which can't be had here.
// A small working server on 127.0.0.1: it serves every path of apiUrls (ItApi.kt) and check_maintenance,
// computing each reply from the request and the state it keeps in memory, seeded from seed.json.
// DELETE arrives as POST with X-HTTP-Method-Override, as the app sends it.
package apistub

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.hypot

typealias Json = MutableMap<String, Any?>

class ApiServer(seedFile: File = File("stubs/server/seed.json")) {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()
    private val seed: Json = gson.fromJson(seedFile.readText(), object : TypeToken<Json>() {}.type)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm.ss", Locale.JAPAN)

    // Settings a run may change
    var currentVersion = seed["current_version"] as String
    var minimumVersion = seed["minimum_version"] as String
    var maintenanceMessage: String? = null
    var failStatus: Int? = null

    val members = mutableListOf<Json>()
    private val auths = mutableMapOf<String, String>() // uuid -> contact
    private val clinics = list(seed["clinics"])
    private var nextId = 1L

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/cloud/"

    fun start(): ApiServer {
        server.createContext("/cloud/") { ex ->
            ex.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    reply(it, 500, error(500, e.toString()))
                }
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/cloud/")
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val params: Json = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) params.putAll(gson.fromJson<Json>(body, object : TypeToken<Json>() {}.type))
        println("API stand-in: $method /cloud/$path")
        if (path == "check_maintenance") {
            val message = maintenanceMessage
            return if (message != null) reply(ex, 503, mutableMapOf("maintenance" to true, "message" to message))
            else reply(ex, 200, mutableMapOf("maintenance" to false, "message" to ""))
        }
        failStatus?.let { return reply(ex, it, error(it, "service unavailable")) }
        val (status, json) = route(method, path.removePrefix("api_app/v2/"), params)
        reply(ex, status, json)
    }

    private fun route(method: String, path: String, p: Json): Pair<Int, Json> {
        val memberPath = Regex("members/(\\d+)(?:/(\\w+))?\\.json").matchEntire(path)
        if (memberPath != null) {
            val member = members.find { it["member_id"] == memberPath.groupValues[1].toLong() }
                ?: return 404 to error(404, "member not found")
            return memberRoute(method, memberPath.groupValues[2], member, p)
        }
        return when ("$method $path") {
            "GET members/check_upgrade_message.json" -> 200 to startupCheck(p)
            "GET telephone_auths.json" -> 200 to ok("auth" to mutableMapOf("contact" to auths[p["uuid"]], "is_authenticated" to (p["uuid"] in auths)))
            "POST telephone_auths.json" -> {
                val contact = p["contact"] as? String ?: return 400 to error(400, "contact is required")
                auths[p["uuid"].toString()] = contact
                200 to ok("auth" to mutableMapOf("contact" to contact, "is_authenticated" to true))
            }
            "GET members.json" -> {
                val found = members.find { it["contact"] == p["contact"] }
                200 to ok("member" to mutableMapOf("is_member" to if (found != null) 1 else 0,
                    "member_type" to if (found != null) "existing" else "new",
                    "question" to found?.get("question"), "contact" to p["contact"]))
            }
            "POST members.json" -> {
                val uuid = p["uuid"]?.toString() ?: return 400 to error(400, "uuid is required")
                val member: Json = mutableMapOf("member_id" to nextId++, "uuid" to uuid, "contact" to (p["contact"] ?: auths[uuid]),
                    "families" to mutableListOf<Json>(), "clinics" to mutableListOf<Json>(), "bookings" to mutableListOf<String>(),
                    "inquiries" to mutableListOf<Json>())
                p.forEach { (k, v) -> if (k !in member) member[k] = v }
                members.removeAll { it["uuid"] == uuid }
                members.add(member)
                200 to ok("member" to view(member))
            }
            "POST members/transfer.json" -> {
                val member = members.find { it["contact"] == (p["contact"] ?: auths[p["uuid"]]) }
                    ?: return 404 to error(404, "member not found")
                if (member["answer"] != null && member["answer"] != p["answer"]) return 403 to error(403, "answer does not match")
                member["uuid"] = p["uuid"]
                200 to ok("member" to view(member))
            }
            "GET clinics.json" -> 200 to searchClinics(p)
            "GET iticket_messages.json" -> 200 to ok("messages" to list(seed["messages"])
                .filter { p["category_code"] == null || it["category_code"] == p["category_code"] })
            "GET iticket_info_category_new_messages.json" -> 200 to newMessages(p)
            else -> 404 to error(404, "no such API")
        }
    }

    private fun memberRoute(method: String, part: String, m: Json, p: Json): Pair<Int, Json> {
        val families = list(m["families"])
        val memberClinics = list(m["clinics"])
        return when ("$method $part") {
            "GET " -> 200 to ok("member" to view(m))
            "PUT " -> {
                p.forEach { (k, v) -> if (k != "member_id") m[k] = v }
                200 to ok("member" to view(m))
            }
            "DELETE " -> {
                members.remove(m)
                200 to ok("member" to mutableMapOf("member_id" to m["member_id"], "deleted" to true))
            }
            "PUT secret_question" -> {
                m["question"] = p["question"]; m["answer"] = p["answer"]
                200 to ok("member" to view(m))
            }
            "GET families" -> 200 to ok("families" to families)
            "POST families" -> {
                val family: Json = p.filterKeys { it != "uuid" && it != "member_id" }.toMutableMap()
                family["id"] = nextId++
                families.add(family)
                200 to ok("family" to family, "families" to families)
            }
            "PUT families" -> {
                val family = families.find { it["id"].toString() == p["id"].toString() } ?: return 404 to error(404, "family not found")
                p.forEach { (k, v) -> if (k != "uuid" && k != "member_id" && k != "id") family[k] = v }
                200 to ok("family" to family, "families" to families)
            }
            "DELETE families" -> {
                if (!families.removeAll { it["id"].toString() == p["id"].toString() }) return 404 to error(404, "family not found")
                200 to ok("families" to families)
            }
            "GET member_clinics", "GET iclinics" -> 200 to ok("clinics" to memberClinics.map { mc ->
                (clinic(mc["owner_id"])?.filterKeys { it != "businesses" } ?: emptyMap()) + mc })
            "POST member_clinics" -> {
                val clinic = clinic(p["owner_id"]) ?: return 404 to error(404, "clinic not found")
                if (memberClinics.none { it["owner_id"] == clinic["owner_id"] })
                    memberClinics.add(mutableMapOf("owner_id" to clinic["owner_id"], "card_no" to p["card_no"]))
                200 to ok("clinics" to memberClinics)
            }
            "PUT member_clinics" -> {
                val mc = memberClinics.find { it["owner_id"] == p["owner_id"] } ?: return 404 to error(404, "clinic not registered")
                p.forEach { (k, v) -> if (k != "uuid" && k != "member_id") mc[k] = v }
                200 to ok("clinics" to memberClinics)
            }
            "DELETE member_clinics" -> {
                if (!memberClinics.removeAll { it["owner_id"] == p["owner_id"] }) return 404 to error(404, "clinic not registered")
                200 to ok("clinics" to memberClinics)
            }
            "GET business_statuses" -> 200 to ok("member" to mutableMapOf("uuid" to m["uuid"], "clinics" to memberClinics.mapNotNull { mc ->
                clinic(mc["owner_id"])?.let { c ->
                    mutableMapOf("owner_id" to c["owner_id"], "clinic_name" to c["clinic_name"],
                        "iticket_system_kbn" to c["iticket_system_kbn"], "businesses" to c["businesses"])
                }
            }))
            "GET bookings" -> 200 to ok("date" to m["bookings"])
            "POST inquirys" -> {
                list(m["inquiries"]).add(p.filterKeys { it != "uuid" }.toMutableMap())
                200 to ok("inquiry_count" to list(m["inquiries"]).size)
            }
            else -> 404 to error(404, "no such API")
        }
    }

    private fun startupCheck(p: Json): Json {
        val member = members.find { it["uuid"] == p["uuid"] }
        if (member != null && p["fcm_token"] != null && p["fcm_token"] != "") member["fcm_token"] = p["fcm_token"]
        val version = p["version"]?.toString() ?: ""
        val flag = when {
            compareVersions(version, minimumVersion) < 0 -> 1
            compareVersions(version, currentVersion) < 0 -> 0
            else -> 2
        }
        return ok(
            "member" to if (member != null) mutableMapOf("is_member" to 1, "member_id" to member["member_id"]) else mutableMapOf("is_member" to 0),
            "application_info" to mutableMapOf("application_version" to currentVersion, "update_required_flg" to flag,
                "message_title" to if (flag == 2) null else "アップデートのお知らせ",
                "message_text" to if (flag == 2) null else "新しいバージョン$currentVersion があります。"),
            "dfp_infos" to seed["dfp_infos"],
            "timeout_setting" to seed["timeout_setting"])
    }

    private fun searchClinics(p: Json): Json {
        val word = p["search_word"]?.toString()
        var found = clinics.filter { c ->
            (p["owner_id"] == null || c["owner_id"] == p["owner_id"].toString()) &&
                (word.isNullOrEmpty() || listOf("clinic_name", "address", "kamoku").any { c[it]?.toString()?.contains(word) == true })
        }
        val lat = p["latitude"]?.toString()?.toDoubleOrNull()
        val lng = p["longitude"]?.toString()?.toDoubleOrNull()
        if (lat != null && lng != null) {
            found = found.sortedBy { c ->
                val clat = c["latitude"]?.toString()?.toDoubleOrNull() ?: return@sortedBy Double.MAX_VALUE
                hypot(clat - lat, (c["longitude"].toString().toDouble()) - lng)
            }
        }
        val offset = p["offset"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
        return ok("clinics" to found.drop(offset).take(20).map { it.filterKeys { k -> k != "businesses" } }, "count" to found.size)
    }

    private fun newMessages(p: Json): Json {
        val lastTimes: Map<String, Any?> = p["last_browse_times"]?.let {
            gson.fromJson<Json>(it.toString(), object : TypeToken<Json>() {}.type)
        } ?: emptyMap()
        val byCategory = list(seed["messages"]).groupBy { it["category_code"].toString() }
        return ok("message" to byCategory.map { (code, messages) ->
            val since = (lastTimes[code] as? String)?.let { runCatching { dateFormat.parse(it) }.getOrNull() }
            mutableMapOf("category_id" to messages.first()["category_id"], "category_code" to code,
                "new_message_num" to messages.count { since == null || dateFormat.parse(it["date"].toString())!!.after(since) })
        })
    }

    private fun view(m: Json) = m.filterKeys { it != "answer" && it != "inquiries" }

    private fun clinic(ownerId: Any?) = clinics.find { it["owner_id"] == ownerId?.toString() }

    private fun status(code: Int, message: String) = mutableMapOf(
        "current_datetime" to dateFormat.format(Date()), "return_code" to code, "error_message" to message)

    private fun ok(vararg pairs: Pair<String, Any?>): Json = mutableMapOf<String, Any?>("status" to status(0, "")).apply { putAll(pairs) }

    private fun error(code: Int, message: String): Json = mutableMapOf("status" to status(code, message))

    private fun reply(ex: HttpExchange, status: Int, json: Json) {
        val bytes = gson.toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun parseQuery(query: String?): Json = (query ?: "").split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") as Any? }.toMutableMap()

    @Suppress("UNCHECKED_CAST")
    private fun list(value: Any?) = value as MutableList<Json>

    companion object {
        fun compareVersions(a: String, b: String): Int {
            val x = a.split(".").map { it.toIntOrNull() ?: 0 }
            val y = b.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
