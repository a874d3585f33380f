/*
 * Function object that runs the given MainActivity's updateCheck each time it is invoked.
 */
package jp.fennelio.park.UI

internal class UpdateCheckCallbackB(private val activity: MainActivity): () -> Unit {
    override fun invoke() {
        activity.updateCheck()
    }
}
