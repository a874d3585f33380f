/*
 * Gives each screen a full-screen dimmed overlay with a spinner, built on first show and laid over
 * the content with addContentView. Show and hide calls are counted, so nested requests keep the
 * overlay up until every show has a matching hide. A forced hide sets the count to zero at once.
 */
package jp.fennelio.park.UI

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

/**
 * 通信中などに画面全体を覆う待機表示を出す画面の共通クラス
 */
open class BaseActivity : AppCompatActivity() {
    private var progressView: FrameLayout? = null
    private var progressCount = 0

    fun showProgressView() {
        progressCount++
        val view = progressView ?: FrameLayout(this).also {
            // Alpha 80 of 255 gives a partly transparent black.
            it.setBackgroundColor(Color.argb(80, 0, 0, 0))
            // 待機中は下の画面を操作させない
            it.isClickable = true
            it.addView(ProgressBar(this), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addContentView(it, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            progressView = it
        }
        view.visibility = View.VISIBLE
    }

    /**
     * 表示要求がすべて終わったら隠す。forceなら残りの要求があっても隠す
     */
    fun hideProgressView(force: Boolean = false) {
        // Example: two shows and one hide leave the count at 1 and the overlay visible; a second
        // hide reaches 0 and hides it. Extra hides stay at 0 instead of going negative.
        progressCount = if (force) 0 else maxOf(0, progressCount - 1)
        if (progressCount == 0) {
            progressView?.visibility = View.GONE
        }
    }
}
