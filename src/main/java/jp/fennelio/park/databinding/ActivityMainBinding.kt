/*
 * Inflates activity_main without a parent and keeps typed references to its toolbar, ViewPager2
 * and TabLayout. Instances come only from inflate, since the constructor is private.
 */
package jp.fennelio.park.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout

import jp.fennelio.park.R

/**
 * activity_main.xml のビューバインディング
 */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val viewPagerMain: ViewPager2,
    val tabLayout: TabLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The cast requires the layout root to be a LinearLayout; any other root type throws
            // ClassCastException.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            return ActivityMainBinding(root, root.findViewById(R.id.toolbar),
                root.findViewById(R.id.viewPagerMain), root.findViewById(R.id.tabLayout))
        }
    }
}
