/*
 * Handles Firebase Cloud Messaging callbacks by keeping the device token in step with the member
 * record and turning incoming messages into notifications or silent-push actions.
 * onMessageReceived routes each message one of three ways. A message with a notification payload
 * is shown directly, a message carrying the Nifcloud PushId key goes through
 * onNcmbMessageReceived, and anything else is treated as a silent push. Token refresh and a silent
 * push that asks for the token both end in updateMember, run on GlobalScope so the work is not
 * tied to the callback. notifyNotification is the one place where notifications are built and
 * posted.
 */
package jp.fennelio.park

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.net.URLEncoder
import java.util.HashMap
import java.util.Random

import jp.fennelio.park.Action.FirebaseAction
import jp.fennelio.park.Common.*
import jp.fennelio.park.UI.LaunchActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class CustomFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * 端末トークンが更新されたときは、以下の通り処理をする。
     * 1. 更新したトークンを端末に保存
     * 2. 未ログインの場合は、以降の処理は実行しない
     * 3. 会員情報を更新する
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FirebaseService", "Refreshed token: $token")
        // 保存済みのトークンと更新されたトークンが同じ場合、以降の処理は実行しない
        if (getFcmToken() == token) return
        // The token is saved before the login check, so a logged-out device still keeps the new
        // value.
        saveFcmToken(token)

        // ログインしていない場合、以降の処理は実行しない
        if (getMemberId() == "") return

        // 更新されたトークンと端末情報を使い、会員情報を更新する。
        GlobalScope.launch {
            // getMemberId is read again inside the coroutine rather than reused from the check
            // above, and the user agent is URL-encoded before it is placed in the string.
            val params = """{member_id:${getMemberId()},uuid:${getUUID()} ,user_agent:${
                URLEncoder.encode(
                    userAgent(),
                    "UTF-8"
                )
            }}"""
            updateMember(params, true)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val dataMap = remoteMessage.data
        if (dataMap == null) return

        val isNcmbNotification =
            isNcmbNotification(dataMap)

        // The notification payload is checked first, so a message that has both a notification and
        // the PushId key takes this branch and never reaches onNcmbMessageReceived.
        if (remoteMessage.notification != null) {
            // 1. タイトルと文章を持つ通知メッセージの場合
            notifyNotification(
                remoteMessage.notification?.title,
                remoteMessage.notification?.body,
                dataMap
            )
        } else if (isNcmbNotification) {
            // 2. ニフクラ固有のデータを含む場合
            onNcmbMessageReceived(dataMap)
        } else {
            // 3. 上記以外の場合
            // サイレントプッシュ
            val action = FirebaseAction()
            action.sendLogEvent("received_silent_notification", Bundle())
            // Only the exact string "1" triggers the token resend; any other value or a missing
            // key just logs the event.
            if (dataMap["send_fcm_token"] == "1") sendFcmToken()
        }
    }

    /**
     * 通知を作成し、通知を行う。
     */
    private fun notifyNotification(
        title: String?,
        message: String?,
        data: Map<String, String>
    ) {
        val channelId = getString(R.string.default_notification_channel_id)
        // On API 26 and above the builder is tied to the channel that is created further down,
        // before notify is called.
        val builder = if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationCompat.Builder(this@CustomFirebaseMessagingService, channelId)
        } else {
            NotificationCompat.Builder(this@CustomFirebaseMessagingService)
        }

        // 通知タップ時に起動するLaunchActivityへ通知のデータを渡す
        val intentForLaunchActivity = Intent(this@CustomFirebaseMessagingService, LaunchActivity::class.java)

        // These flags start LaunchActivity in a fresh task and clear any existing one, so a tap
        // goes through the launch screen with the extras below.
        intentForLaunchActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentForLaunchActivity.putExtra("tab_id", data["tab_id"])
        intentForLaunchActivity.putExtra("category_code", data["category_code"])
        intentForLaunchActivity.putExtra("view_id", data["view_id"])
        // The random value serves as both the PendingIntent request code and the notification ID,
        // so separate notifications keep separate PendingIntents with their own extras instead of
        // sharing one.
        val notificationId = Random().nextInt()
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId,
            intentForLaunchActivity,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = builder.setSmallIcon(R.drawable.icon_notice) // 通知エリアに表示するアイコン
            .setContentTitle(title) // プッシュ通知タイトルに表示するテキスト
            .setContentText(message) // プッシュ通知本文に表示するテキスト（プッシュ通知のタイトルの下に表示される）
            .setContentIntent(pendingIntent) // タップ時に遷移する対象に指定するPendingIntent
            .setAutoCancel(true) // タップすると通知エリアから削除する
            .build()

        val manager =
            this@CustomFirebaseMessagingService.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // The channel is created on every call, using the same channel ID resource the builder
            // used.
            val channel = NotificationChannel(channelId, "iTicket Park", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }
        manager.notify(notificationId, notification)
    }

    private fun sendFcmToken() {
        val memberId = getMemberId()
        // A logged-out device returns before any fetch, so the token is not refreshed either.
        if (memberId == "") return
        // memberId is captured before launching, so the update uses the ID that was present when
        // the push arrived.
        GlobalScope.launch {
            // 非同期でfcmTokenを取得して保存する
            val fcmTokenTask = async {
                try {
                    // Any exception from fetching or saving is swallowed here, so the log event
                    // and the member update below still run without a new token.
                    getFcmTokenAsync().result?.let {
                        saveFcmToken(it)
                    }
                } catch (e: Exception) {
                }
            }
            // Awaiting makes the member update wait until the token save has finished.
            fcmTokenTask.await()
            FirebaseAction().sendLogEvent("send_fcm_token_by_silent_notification", Bundle())
            val params = """{member_id:$memberId,uuid:${getUUID()} ,user_agent:${
                URLEncoder.encode(
                    userAgent(),
                    "UTF-8"
                )
            }}"""
            updateMember(params, true)
        }
    }

    private fun onNcmbMessageReceived(dataMap: Map<String, String>) {
        val action = FirebaseAction()
        val eventName = "received_ncmb_notification"
        val bundle = Bundle()
        // Every NCMB message logs this event first; silent ones also log
        // received_silent_notification with the same Bundle.
        action.sendLogEvent(eventName, bundle)

        // タイトルとプッシュ通知文を持つ場合は通知を表示する
        if (dataMap.containsKey("title") && dataMap.containsKey("message")) {
            notifyNotification(dataMap["title"], dataMap["message"], dataMap)
        } else {
            val dataFromNcmb: Map<String, String> = getDataFromNcmb(dataMap)
            // サイレントプッシュ
            val eventNameForReceivedSilentNotification = "received_silent_notification"
            action.sendLogEvent(eventNameForReceivedSilentNotification, bundle)
            // For example, a Data value of {"send_fcm_token":"1"} yields "1" here and triggers
            // sendFcmToken.
            if (dataFromNcmb["send_fcm_token"] == "1") {
                sendFcmToken()
            }
        }
    }

    private fun isNcmbNotification(dataMap: Map<String, String>): Boolean {
        // ニフクラ固有のデータ（キー「com.nifcloud.mbaas.PushId」）を含むかどうか
        return dataMap.containsKey("com.nifcloud.mbaas.PushId")
    }

    /**
     * Returns an empty map when the Data key is absent, and the send_fcm_token check then fails.
     */
    private fun getDataFromNcmb(dataMap: Map<String, String>): Map<String, String> {
        val retMap = HashMap<String, String>()

        // key:「com.nifcloud.mbaas.Data」の中身はJSON文字列として受け取っている。
        if (dataMap.containsKey("com.nifcloud.mbaas.Data")) {
            val jsonString = dataMap["com.nifcloud.mbaas.Data"]
            // JSON文字列をMapに変換
            val mapType = object : TypeToken<Map<String, Any>?>() {}.type
            try {
                val ncmbDataMap = gsonDoubleToInt
                    .fromJson<Map<String, Any>>(jsonString, mapType)
                for ((key, value) in ncmbDataMap) {
                    // Every value, whatever its parsed type, is stored as its toString result.
                    retMap[key] = value.toString()
                }
            } catch (e: JsonSyntaxException) {
                Log.d("JSON Parse Error", e.message.toString())
                // Rethrowing lets the parse error propagate out of onMessageReceived after it is
                // logged.
                throw e
            }
        }
        return retMap
    }
}
