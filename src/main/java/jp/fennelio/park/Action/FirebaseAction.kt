/*
 * Sends analytics to Firebase through one FirebaseAnalytics instance held in a shared global. The
 * analytics getter fills that global when it is still null, so events can be logged even when no
 * earlier screen set it up. Screen views are named by the page's file name, and the is_member user
 * property mirrors isLogin().
 */
package jp.fennelio.park.Action

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import jp.fennelio.park.Common.app
import jp.fennelio.park.Common.isLogin
import jp.fennelio.park.firebaseAnalytics

class FirebaseAction {
    // 起動画面を経ずに（プッシュ受信などで）呼ばれた場合もここで取得する
    private val analytics: FirebaseAnalytics
        get() = firebaseAnalytics ?: FirebaseAnalytics.getInstance(app).also { firebaseAnalytics = it }

    fun sendLogEvent(eventName: String, bundle: Bundle) {
        analytics.logEvent(eventName, bundle)
    }

    /**
     * 表示したページのファイル名（クエリなし）を画面名として記録する
     */
    fun setFirebaseScreen(startFile: String?, activity: Activity?, analytics: FirebaseAnalytics?) {
        if (startFile == null || analytics == null) return
        // Query and folders are dropped, so "booking.html?id=3" is recorded as "booking.html".
        // This method logs through the analytics argument, not the cached property, and returns
        // early if that argument is null.
        val screenName = Uri.parse(startFile).lastPathSegment ?: startFile
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity?.javaClass?.simpleName)
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * 会員登録済みかどうかをユーザープロパティに設定する
     */
    fun setFirebaseUserProperty() {
        analytics.setUserProperty("is_member", if (isLogin()) "1" else "0")
    }
}
