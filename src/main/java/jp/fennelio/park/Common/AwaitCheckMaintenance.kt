package jp.fennelio.park.Common

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.ResponseResultOf
import com.github.kittinunf.fuel.core.awaitResponseResult

/**
 * メンテナンス確認のリクエストを送信する処理
 */
internal suspend fun Request.awaitCheckMaintenance(
    deserializable: Deserializable<String>): ResponseResultOf<String> {
    // リクエストを送信し、その結果を取得
    return this.awaitResponseResult(deserializable)
}
