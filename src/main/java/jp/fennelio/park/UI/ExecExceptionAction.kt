/*
 * Invoking this object always throws an Exception. MainActivity.execException calls it after the
 * user confirms.
 */
package jp.fennelio.park.UI

internal object ExecExceptionAction : () -> Any {
    override fun invoke(): Any {
        throw Exception("メニューから異常終了起動")
    }
}
