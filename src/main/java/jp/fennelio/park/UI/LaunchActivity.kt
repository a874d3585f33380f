/*
 * Decides at launch where the app goes next. It checks that Google Play services work and that the
 * API is reachable, then calls startupCheck on a background coroutine. It caches the raw response
 * and the ad list, and may show an optional or required update dialog. It then opens MainActivity
 * or RegisterActivity. Every UI step is posted back to the main looper through mHandler, and each
 * error dialog retries by calling kidouCheck again.
 */
package jp.fennelio.park.UI

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.UnknownHostException
import java.util.Date
import java.util.UUID
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.UpdateNecessity
import jp.fennelio.park.Common.getFcmTokenAsync
import jp.fennelio.park.Common.getNumberFromRemoteNotification
import jp.fennelio.park.Common.isUpdateCheckTime
import jp.fennelio.park.Common.loadText
import jp.fennelio.park.Common.nonstrictJson
import jp.fennelio.park.Common.openBrowser
import jp.fennelio.park.Common.saveFcmToken
import jp.fennelio.park.Common.saveMemberId
import jp.fennelio.park.Common.saveNextUpdateCheckTime
import jp.fennelio.park.Common.saveText
import jp.fennelio.park.Common.saveUUID
import jp.fennelio.park.Common.showAlertWithCloseButton
import jp.fennelio.park.Common.showInaccessibleAlert
import jp.fennelio.park.Common.startupCheck
import jp.fennelio.park.Model.DfpInfo
import jp.fennelio.park.Model.ResStartupCheck
import jp.fennelio.park.R
import jp.fennelio.park.firebaseAnalytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class LaunchActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so the startup coroutine can hand dialogs and navigation back to
     * the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * The FCM token fetch starts before the layout is set and runs on its own, so a failed token
     * fetch never blocks the startup check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // 起動時にもFCM Tokenを取得
        initializeNotification()
        setContentView(R.layout.activity_launch)
        kidouCheck()
    }

    /**
     * Re-entrant startup check: every retry button and a successful Play services dialog call back
     * into this method from the top.
     */
    fun kidouCheck() {

        if (!isGooglePlayServiceAvailable()) {
            return
        }

        // Skips the network call while ApiTimeoutUtil reports the API as inaccessible; the alert's
        // callback retries the whole check.
        if (!ApiTimeoutUtil.isAccessible()) {
            showInaccessibleAlert(this) { kidouCheck() }
            return
        }

        GlobalScope.launch {

            val json = try { startupCheck() }
                catch (e: FuelError) {
                    // Posted to the main looper because the catch block runs on the coroutine's
                    // thread.
                    mHandler.post {
                        if (e.exception is UnknownHostException) {
                            showAlertWithCloseButton(
                                this@LaunchActivity,
                                "ネットワークエラー",
                                "ネットワーク接続を確認してください",
                                "再接続"
                            ) { kidouCheck() }
                        }
                        else {
                            val code = e.response.statusCode
                            // Only these three status codes record the error time through
                            // setLastErrorTime, which feeds later isAccessible checks. For
                            // example, a 503 stores the current Date and shows the inaccessible
                            // alert, while a 500 shows the raw error message instead.
                            if (code == 408 || code == 502 || code == 503) {
                                ApiTimeoutUtil.setLastErrorTime(Date())
                                showInaccessibleAlert(this@LaunchActivity) { kidouCheck() }
                            } else {
                                val errMsg = e.message ?: ""
                                if (!isFinishing) {
                                    showAlertWithCloseButton(
                                        this@LaunchActivity,
                                        "ネットワークエラー",
                                        errMsg,
                                        "再接続"
                                    ) { kidouCheck() }
                                }
                            }
                        }
                    }
                    // Stops here so a failed call never reaches decoding with no response.
                    return@launch
                }
            // An empty body is not cached, but it still goes on to decoding and ends in the
            // generic error alert below.
            if (json != "") {
                saveText("0000.json", json)
            }
            try {
                val res = nonstrictJson().decodeFromString(ResStartupCheck.serializer(), json)
                if (res.status.return_code != 0) {
                    return@launch
                }
                // 広告情報はページごとの表示で使う
                saveText("common_ad_infos", Json.encodeToString(ListSerializer(DfpInfo.serializer()), res.dfp_infos))

                // The three fields are read before branching because both update dialogs share the
                // title and message.
                val updateRequiredFlg = res.application_info.update_required_flg
                val title = res.application_info.message_title
                val messageText = res.application_info.message_text

                // Optional updates prompt only when isUpdateCheckTime allows it. For example, an
                // optional flag outside the check time falls through to the final else, which
                // resets the next check time and navigates straight on.
                if (updateRequiredFlg == UpdateNecessity.OPTIONAL_UPDATE.updateFlg && isUpdateCheckTime()) {
                    // 更新チェック間隔の場合は任意アップデートのとき
                    val builder = AlertDialog.Builder(this@LaunchActivity)
                        .setTitle(title)
                        .setMessage(messageText)
                        .setPositiveButton("いますぐ") { _, _ ->
                            // 次の更新判断時間をセット
                            saveNextUpdateCheckTime()
                            // Both dialog buttons run on the main thread, so they need no mHandler
                            // post, and transitView is called directly.
                            openBrowser("market://details?id=jp.fennelio.park", this@LaunchActivity)
                            finish()
                        }
                        .setNegativeButton("後で") { _, _ ->
                            // 次の更新判断時間をセット
                            saveNextUpdateCheckTime()
                            transitView(res)
                        }

                    // The builder is prepared on the coroutine's thread, but show is deferred to
                    // the main looper.
                    mHandler.post { builder.show() }

                } else if (updateRequiredFlg == UpdateNecessity.NECESSARY_UPDATE.updateFlg) {
                    // 必須アップデートのとき
                    val builder = AlertDialog.Builder(this@LaunchActivity)
                        .setTitle(title)
                        .setMessage(messageText)
                        .setPositiveButton("アップデート") { _, _ ->
                            openBrowser("market://details?id=jp.fennelio.park", this@LaunchActivity)
                            finish()
                        }

                    // The required-update dialog has no negative button and never saves a next
                    // check time, so the user can only leave for the store.
                    mHandler.post { builder.show() }
                }
                else {
                    // 次の更新判断時間をセット
                    saveNextUpdateCheckTime()
                    // Uses the same navigation path as the optional dialog's "後で" button, after
                    // the check time has been reset.
                    mHandler.post { transitView(res) }
                }
            } catch (e: Exception) {
                // Catches decoding failures and any other exception in the success path, and shows
                // a generic retry alert.
                mHandler.post {
                    showAlertWithCloseButton(
                        this@LaunchActivity,
                        "ネットワークエラー",
                        "ネットワークエラーが発生しました",
                        "再接続"
                    ) { kidouCheck() }
                }
            }
        }
    }

    /**
     * The request code that links the Play services error dialog to onActivityResult.
     */
    private val REQUEST_CODE_GOOGLE_PLAY_SERVICE_DIALOG = 100

    private fun isGooglePlayServiceAvailable(): Boolean {

        // Google Play開発者サービスが利用可能か
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)

        // Only SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED stop startup;
        // every other status counts as available.
        when (status) {

            // 利用可能
            ConnectionResult.SUCCESS     -> { return true }

            // 未インストール・アップデートが必要・端末設定で無効なら
            ConnectionResult.SERVICE_MISSING,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
            ConnectionResult.SERVICE_DISABLED -> {
                GoogleApiAvailability.getInstance().showErrorDialogFragment(this, status, REQUEST_CODE_GOOGLE_PLAY_SERVICE_DIALOG)
                return false
            }
            // その他の場合は利用可能として扱う
            else -> { return true }
        }
    }

    /**
     * A member_id in the response takes priority over any stored contact.
     */
    private fun transitView(resStartupCheck: ResStartupCheck) {

        val contact = loadText("contact")

        if (resStartupCheck.member.member_id != null) {
            saveMemberId(resStartupCheck.member.member_id.toString())
            transitMainView()
        } else if (contact == "") {
            // A fresh UUID is saved only when the stored contact is empty. With a non-empty
            // contact, registration opens without replacing the saved UUID.
            val guid = UUID.randomUUID().toString()
            Log.d("UUID", guid)
            saveUUID(guid)
            transitRegisterView()
        } else {
            transitRegisterView()
        }
    }

    /**
     * Passes the launch intent's deep link data and notification extras on to MainActivity.
     */
    private fun transitMainView() {

        // ルート及びFCMの情報をMainActivityに引き継ぐ
        val intent = Intent(this, MainActivity::class.java)
        intent.data = getIntent().data
        // tab_id goes through getNumberFromRemoteNotification, and the extra is added only when
        // that returns non-null.
        if (getIntent().hasExtra("tab_id")) {
            getNumberFromRemoteNotification(
                getIntent().extras!!,
                "tab_id"
            )?.let {
                intent.putExtra("tab_id", it)
            }
        }
        // category_code is copied as a string with no conversion.
        if (getIntent().hasExtra("category_code")) {
            intent.putExtra("category_code", getIntent().getStringExtra(
                "category_code"))
        }
        startActivity(intent)
    }

    private fun transitRegisterView() {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    /**
     * Only RESULT_OK from the Play services dialog restarts kidouCheck; any other result leaves
     * the activity waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            REQUEST_CODE_GOOGLE_PLAY_SERVICE_DIALOG -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("LaunchActivity Result", "OK")
                    kidouCheck()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Fire-and-forget: the token is saved only if the whole fetch succeeds.
     */
    private fun initializeNotification() {

        GlobalScope.launch {
            try {
                // The cast sits inside the try, so a missing or non-String result is also dropped
                // silently.
                val token = getFcmTokenAsync().result as String
                saveFcmToken(token)
            } catch (e: Exception) {
                // 取得に失敗した場合は何もしない
            }
        }
    }
}
