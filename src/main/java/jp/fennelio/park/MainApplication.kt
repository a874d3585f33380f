/*
 * Application class that prepares process-wide state at startup and tracks whether the app is in
 * the foreground. onCreate registers the instance with ProcessLifecycleOwner, assigns the shared
 * dataStore preferences and app, converts old per-area browse times to the newer format, and makes
 * sure a UUID is stored. The lifecycle callbacks below then record foreground state through
 * saveIsApplicationForeground as the whole process, not a single activity, starts and stops.
 */
package jp.fennelio.park

import android.content.Context
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.UUID

import jp.fennelio.park.Common.*
import jp.fennelio.park.UI.MainActivity

/**
 * アプリ共通のFirebase Analyticsインスタンス
 */
var firebaseAnalytics: FirebaseAnalytics? = null

// ライフサイクルでアプリ状態検知用
class MainApplication : MultiDexApplication(), DefaultLifecycleObserver {

    var mainActivity: MainActivity? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installs multidex support as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super<MultiDexApplication>.onCreate()

        // アプリの起動状態を取得可能にするために設定
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // アプリ内に保存するデータを保存するために設定
        dataStore = getSharedPreferences("DataStore", Context.MODE_PRIVATE)

        // アプリ自体を保存しておく
        app = this

        // 施設ごとの最近（アプリで）見にいった日時を
        // 過去の保存形式から変換して保存しておく
        migrateLastBrowseTimes()

        // UUID発行
        var uuid = getUUID(applicationContext)
        // A new random UUID is generated only when none is stored; an existing one is saved again
        // unchanged.
        if (uuid == "") {
            uuid = UUID.randomUUID().toString()
            Log.d("UUID", uuid)
        }
        saveUUID(uuid)
    }

    private fun migrateLastBrowseTimes() {
        val parkLastBrowseTime = loadText("park_last_browse_time")
        val questionnaireLastBrowseTime = loadText("questionnaire_last_browse_time")
        val clinicLastBrowseTime = loadText("clinic_last_browse_time")

        // どれか1つでも保存されている場合は、新しい形式でデータの保存を行う
        if (parkLastBrowseTime.isNotEmpty() || questionnaireLastBrowseTime.isNotEmpty() || clinicLastBrowseTime.isNotEmpty()) {
            // 前の形式のデータを上書きして初期化
            saveText("last_browse_times", "")

            // 各所に保存されていたデータを分野ごとに復元
            saveLastBrowseTime("park", dateStr = parkLastBrowseTime)
            // Each area is restored with whatever was stored for it, which can be an empty string
            // if only some of the old keys held values.
            saveLastBrowseTime("questionnaire", dateStr = questionnaireLastBrowseTime)
            saveLastBrowseTime("clinic", dateStr = clinicLastBrowseTime)

            // XXX_last_browse_timeの保存値は不要なので、空文字を入れて保存
            saveText("park_last_browse_time", "")
            saveText("questionnaire_last_browse_time", "")
            saveText("clinic_last_browse_time", "")
        }
    }

    /* ---------- ライフサイクルに関する関数ここから ---------- */

    /*
     * アプリがフォアグラウンドかどうかを保存する。
     * onStart/onResumeではフォアグラウンド、onPause/onStopではバックグラウンドとして扱う。
     */
    override fun onStart(owner: LifecycleOwner) {
        // onStart and onResume both set true, and onPause and onStop both set false, so the flag
        // changes at the first callback of each pair.
        saveIsApplicationForeground(true)
    }

    override fun onResume(owner: LifecycleOwner) {
        saveIsApplicationForeground(true)
    }

    override fun onPause(owner: LifecycleOwner) {
        saveIsApplicationForeground(false)
    }

    override fun onStop(owner: LifecycleOwner) {
        saveIsApplicationForeground(false)
    }

    /* ---------- ライフサイクルに関する関数ここまで ---------- */
}
