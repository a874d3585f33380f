/*
 * Returns a bound reference to the activity's updateCheck, usable as a no-argument retry callback.
 */
package jp.fennelio.park.UI

internal fun updateCheckRetryRef(activity: MainActivity): () -> Any? {
    return activity::updateCheck
}
