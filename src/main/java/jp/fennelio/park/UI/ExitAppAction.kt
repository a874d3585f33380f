/*
 * Invoking this object ends the process with exit status 0 through exitProcess, so it never
 * returns.
 */
package jp.fennelio.park.UI

import kotlin.system.exitProcess

internal object ExitAppAction : () -> Any {
    override fun invoke(): Any {
        exitProcess(0)
    }
}
