package jp.fennelio.park

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * アプリ共通のFirebase Analyticsインスタンス
 */
var firebaseAnalytics: FirebaseAnalytics? = null
