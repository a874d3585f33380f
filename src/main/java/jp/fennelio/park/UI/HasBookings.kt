/*
 * Reports whether the server lists any booking dates for this UUID. It sends the UUID through
 * callApi, parses the reply into a map and answers true when the date list in that map is
 * non-empty.
 */
package jp.fennelio.park.UI

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.reflect.TypeToken
import jp.fennelio.park.Common.callApi
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.gsonDoubleToInt

internal suspend fun hasBookings(): Boolean {
    return try {
        // パラメータ取得
        val inputJson = "{uuid: ${getUUID()}}"

        // API呼び出し
        val outputJson = callApi("0200", inputJson) as String

        val retMap: Map<String, Any> =
            gsonDoubleToInt.fromJson(outputJson, object : TypeToken<Map<String, Any>>() {}.type)
        // A missing or non-list date entry makes this cast throw. The throw is caught below,
        // logged, and gives false.
        val dates = retMap["date"] as ArrayList<*>
        dates.size > 0
    } catch (fe: FuelError) {
        Log.e("getBookings Error", fe.message!!)
        false
    } catch (e: Exception) {
        Log.e("getBookings Error", e.message!!)
        false
    }
}
