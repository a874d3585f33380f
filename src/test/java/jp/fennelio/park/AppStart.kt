/*
 * Walks the app's start under Robolectric the way a device would. It builds LaunchActivity, prints
 * what each screen shows, then follows each activity the current screen starts. The loop ends in
 * three cases: a screen starts nothing and shows no alert for ten seconds, an alert appears, or
 * the started intent names no component. It asserts nothing; it only prints the path taken.
 */
package jp.fennelio.park

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import jp.fennelio.park.UI.LaunchActivity
import jp.fennelio.park.UI.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): Android's launch of the Application and the launcher activity, under
 * Robolectric, against the API server stand-in. Prints each screen it reaches and every alert.
 */
class AppStart : AppTestBase() {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        show(activity)
        while (true) {
            var next: Intent? = null
            try {
                // Either a started activity or a showing alert ends the wait; a timeout surfaces
                // as an AssertionError and marks this screen as the last.
                waitFor("next screen", 10000) {
                    next = shadowOf(activity).nextStartedActivity
                    next != null || latestAlert()?.isShowing == true
                }
            } catch (e: AssertionError) {
                println("(stays on ${activity.javaClass.simpleName})")
                return
            }
            // An alert ends the walk after it is printed, and the loop never presses its buttons.
            val intent = next ?: return showAlert(latestAlert()!!)
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component?.className ?: return println("Opens ${intent.data}")) as Class<Activity>
            // The next activity is built from the started intent, so it gets the same extras.
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            show(activity)
        }
    }

    private fun show(activity: Activity) {
        // Two seconds of settling lets the screen's background loading run before the screen is
        // described.
        settle(2000)
        println("Screen: ${activity.javaClass.simpleName}, title: ${activity.title}")
        if (activity is MainActivity) {
            val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
            println("  tabs: " + (0 until tabs.tabCount).joinToString { tabs.getTabAt(it)!!.text.toString() } +
                " (selected: ${tabs.getTabAt(tabs.selectedTabPosition)!!.text})")
        }
        webViews(activity.window.decorView).forEach { println("  WebView loaded: ${lastUrl(it)}") }
        latestAlert()?.takeIf { it.isShowing }?.let { showAlert(it) }
    }

    private fun showAlert(alert: AlertDialog) {
        // Only visible buttons are listed, so a dialog without a positive button shows just its
        // negative one.
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { alert.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE }?.text }
        println("Alert: ${shadowOf(alert).title} / ${alertMessage(alert)} $buttons")
    }

    /**
     * Walks the view tree depth-first and collects every WebView under the given view.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
