/*
 * Holds app-wide helpers: page lists and review intervals, the Application reference, JSON and
 * Gson setup, version and user-agent strings, dialogs, and checks built on saved text (update
 * time, browse times, API back-off). Several of these values read storage or the network each time
 * they are accessed rather than caching. ApiTimeoutUtil keeps the time of the last timeout error
 * in memory. It compares the elapsed time with a wait read from the saved startup JSON, falling
 * back to sixty seconds.
 */
package jp.fennelio.park.Common

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import jp.fennelio.park.Model.ResNewMessage
import jp.fennelio.park.Model.ResStartupCheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

// 履歴を削除するページ
val CLEAR_HISTORY_FILE = listOf("bookingComplete.html")
// タイトルバーを表示しないページ
val IGNORE_TITLE_BAR_FILE = listOf("1.1_policy1st.html")
// レビュー促進ダイアログを表示するページ
val SHOW_REVIEW_PROMOTION_FILE = listOf("bookingComplete.html")
// レビュー促進ダイアログの次回表示までの日数（後で評価する / 評価する）
const val REVIEW_DIALOG_INTERVAL_SHORT = 7
const val REVIEW_DIALOG_INTERVAL_LONG = 90

// アプリ自体（MainApplication.onCreateで設定）
lateinit var app: Application

// 医院入口タブで医院情報タブを表示中かどうか
var isClinicCurrentTab = false

/**
 * Both are getters, so each read calls the underlying function again.
 */
val memberId: String get() = getMemberId()
val fcmToken: String get() = getFcmToken()

/**
 * 保存済みの最終閲覧日時をクエリ文字列にしたもの。保存がなければ空文字、あれば'&'で始まる。
 */
val lastBrowseTime: String
    get() {
        val times = getLastBrowseTimes()
        if (times.isEmpty()) return ""
        // Example: times {"park":"t"} are written as JSON {"park":"t"}, then URL-encoded to
        // %7B%22park%22%3A%22t%22%7D after the key.
        return "&last_browse_times=" + URLEncoder.encode(gsonDoubleToInt.toJson(times), "UTF-8")
    }

// 整数は整数のまま（12.0ではなく12）で扱うGson
val gsonDoubleToInt: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

/**
 * One shared instance; unknown keys in incoming JSON are skipped instead of failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }

fun nonstrictJson(): Json = json

fun getMinDate(): Date = minDate

/**
 * versionName can be null, and then an empty string is returned.
 */
fun version(): String = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""

fun osVersion(): String = Build.VERSION.RELEASE

fun userAgent(): String = "iTicketPark/${version()} (Android ${osVersion()}; ${Build.MODEL})"

/**
 * Multiplies by the screen density and truncates: 300 dp at density 2.0 gives 600, and 1 dp at
 * density 1.5 gives 1.
 */
fun convertDpToPixel(context: Context, dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

/**
 * 0505で新着お知らせがあるかを確認する。未ログイン・通信失敗の場合はfalse
 */
suspend fun isNewMessage(isCheckApi: Boolean): Boolean {
    // Returns early, with no network call, when checking is turned off or no member is logged in.
    if (!isCheckApi || !isLogin()) return false
    return try {
        val res = nonstrictJson().decodeFromString(ResNewMessage.serializer(), checkNewMessage())
        // Any entry with a positive count makes this true; an empty message list gives false, and
        // any exception from the call or the decode also gives false.
        res.message.any { it.new_message_num > 0 }
    } catch (e: Exception) {
        Log.d("isNewMessage", e.message.toString())
        false
    }
}

/**
 * 次回アップデート確認日時（yyyy/MM/dd HH:mm.ss）が未保存か、過ぎていればtrue
 */
fun isUpdateCheckTime(): Boolean {
    val next = getNextUpdateCheckTime()
    // An empty saved value counts as never checked.
    if (next == "") return true
    val nextDate = try {
        SimpleDateFormat("yyyy/MM/dd HH:mm.ss", Locale.getDefault()).parse(next)
    } catch (e: Exception) {
        null
    } ?: return true
    // A time equal to now counts as due, because only a strictly later date returns false.
    return !nextDate.after(Date())
}

/**
 * 通知のデータから数値を取り出す。数値でも数字の文字列でもよい
 */
fun getNumberFromRemoteNotification(bundle: Bundle, key: String): Int? {
    // Numbers are truncated toward zero, so a Double 2.7 gives 2. Strings are trimmed first, so "
    // 5 " gives 5 and "x" gives null. A missing key or any other type also gives null.
    return when (val value = bundle.get(key)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }
}

fun openBrowser(url: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context.startActivity(intent)
}

fun showAlertWithCloseButton(context: Context, title: String, message: String, button: String, onClose: (() -> Unit)? = null) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(button) { _, _ -> onClose?.invoke() }
        .show()
}

fun showAlertWithOkCancelButton(context: Context, title: String, message: String, ok: String, onOk: () -> Unit, cancel: String) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(ok) { _, _ -> onOk() }
        .setNegativeButton(cancel, null)
        .show()
}

fun showInaccessibleAlert(context: Context, onClose: (() -> Unit)? = null) {
    showAlertWithCloseButton(context, "ただいま混み合っています",
        "現在サービスにアクセスできません。しばらくしてから再度お試しください。", "閉じる", onClose)
}

/**
 * FirebaseMessagingのトークン取得タスク。完了を待ってから返す
 */
suspend fun getFcmTokenAsync(): Task<String> = withContext(Dispatchers.IO) {
    // The task is fetched on the IO dispatcher and waited on there for up to 30 seconds, which
    // keeps the wait off the main thread.
    val task = FirebaseMessaging.getInstance().token
    try {
        Tasks.await(task, 30, TimeUnit.SECONDS)
    } catch (e: Exception) {
        // A timeout or failure is only logged, and the task is returned anyway, so it may be
        // unfinished or failed when the caller gets it.
        Log.d("getFcmTokenAsync", e.message.toString())
    }
    task
}

/**
 * 408/502/503の後、一定時間はAPIへアクセスしない
 */
object ApiTimeoutUtil {
    // 起動チェックにtimeout_settingがない場合の待ち時間（秒）
    private const val DEFAULT_WAIT_SECONDS = 60
    /**
     * Kept in memory only, so it is lost when the process ends and shared by every caller in the
     * process.
     */
    private var lastErrorTime: Date? = null

    fun setLastErrorTime(date: Date) {
        lastErrorTime = date
    }

    fun isAccessible(): Boolean {
        val last = lastErrorTime ?: return true
        // Example: with a 60-second wait and an error 10 seconds ago, 10000 ms < 60000 ms gives
        // false; with a saved wait of 5 seconds, 10000 ms >= 5000 ms gives true.
        return Date().time - last.time >= waitSeconds() * 1000L
    }

    private fun waitSeconds(): Int {
        // The saved startup JSON is read on every call, so a newly saved wait applies at once.
        val saved = loadText("0000.json")
        if (saved == "") return DEFAULT_WAIT_SECONDS
        return try {
            // A missing timeout_setting or wait value, or unreadable JSON, falls back to the
            // default.
            nonstrictJson().decodeFromString(ResStartupCheck.serializer(), saved)
                .timeout_setting?.http_access_wait_time ?: DEFAULT_WAIT_SECONDS
        } catch (e: Exception) {
            DEFAULT_WAIT_SECONDS
        }
    }
}
