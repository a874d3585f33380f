/*
 * Inflates activity_register without a parent and keeps typed references to its toolbar and the
 * FrameLayout with id viewPager. Instances come only from inflate.
 */
package jp.fennelio.park.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import jp.fennelio.park.R

/**
 * activity_register.xml のビューバインディング
 */
class ActivityRegisterBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val viewPager: FrameLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRegisterBinding {
            // The root is inflated unattached, so the caller adds it to the window itself.
            val root = inflater.inflate(R.layout.activity_register, null, false) as LinearLayout
            return ActivityRegisterBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.viewPager))
        }
    }
}
