/*
 * Returns a bound reference to the activity's updateCheck, usable as a no-argument callback.
 */
package jp.fennelio.park.UI

internal fun updateCheckRef(activity: MainActivity): () -> Any? {
    return activity::updateCheck
}
