package jp.fennelio.park.Common

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.ResponseResultOf
import com.github.kittinunf.fuel.core.awaitResponseResult

/**
 * putリクエストを送信するapiの共通処理
 */
internal suspend fun Request.awaitPutApi(
    deserializable: Deserializable<String>): ResponseResultOf<String> {
    // apiにputリクエストを送信し、その結果を取得
    return this.awaitResponseResult(deserializable)
}
