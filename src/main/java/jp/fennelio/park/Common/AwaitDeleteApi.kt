package jp.fennelio.park.Common

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.ResponseResultOf
import com.github.kittinunf.fuel.core.awaitResponseResult

/**
 * deleteリクエストを送信する処理
 */
internal suspend fun Request.awaitDeleteApi(
    deserializable: Deserializable<String>): ResponseResultOf<String> {
    // apiにdeleteリクエストを送信し、その結果を取得
    return this.awaitResponseResult(deserializable)
}
