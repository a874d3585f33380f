/*
 * Reads ad settings stored as JSON text under common_ad_infos and turns them into AdMob views. It
 * gives per-page ad entries, matched by the page's file name, and one bottom banner, picked by a
 * fixed position value. Every lookup decodes the stored text again, so nothing is cached between
 * calls. The banner view is reused if the container already holds one. The last banner shown is
 * kept in a file-level variable shared by all AdAction instances, which hideBannerAd hides and
 * clears.
 */
package jp.fennelio.park.Action

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import jp.fennelio.park.Common.loadText
import jp.fennelio.park.Common.nonstrictJson
import jp.fennelio.park.Model.DfpInfo
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.MainActivity

import kotlinx.serialization.builtins.ListSerializer

// 表示中のバナー広告（ページ読み込みのたびに隠す）
private var shownBannerAdView: AdView? = null

class AdAction(private var mainActivity: MainActivity?) {

    /**
     * 起動チェック(0000)のdfp_infosのうち、このページの広告情報
     */
    fun getContentAdInfo(startFile: String): List<DfpInfo>? {
        val infos = getAdInfos() ?: return null
        // Uses the last path segment, so a query or folder does not matter: "dir/booking.html?x=1"
        // gives "booking.html". If parsing yields no segment, the raw string is compared.
        val page = Uri.parse(startFile).lastPathSegment ?: startFile
        // Returns an empty list, not null, when settings exist but none name this page; null comes
        // only when nothing is stored.
        return infos.filter { it.ad_page_name == page }
    }

    fun createAdMobView(context: Context, adPosition: String, adUnitId: String): AdView {
        val adView = AdView(context)
        // The position is kept as the view's tag, so it can be read back from the view later.
        adView.tag = adPosition
        adView.adUnitId = adUnitId
        // The ad request starts as soon as the view is built, before it is attached to any layout.
        adView.loadAd(AdRequest.Builder().build())
        return adView
    }

    /**
     * 画面下部のバナー広告をコンテナに表示する
     */
    fun showBannerAd(context: Context?, container: ViewGroup?) {
        if (context == null || container == null) return
        val info = getAdInfos()?.firstOrNull { it.ad_position == BANNER_AD_POSITION } ?: return
        // Child 0 counts as the banner only if it is an AdView; otherwise a new view is created
        // and appended, so repeated calls reuse the first banner instead of stacking more.
        val adView = container.getChildAt(0) as? AdView
            ?: createAdMobView(context, info.ad_position, info.ad_unit_id).also { container.addView(it) }
        adView.visibility = View.VISIBLE
        shownBannerAdView = adView
    }

    fun hideBannerAd() {
        // Does nothing when no banner is recorded, and clearing the reference makes a second call
        // a no-op.
        shownBannerAdView?.visibility = View.GONE
        shownBannerAdView = null
    }

    fun hideAdMobView(fragment: BrowserFragment) {
        fragment.adMobTopView?.visibility = View.GONE
        fragment.adMobBottomView?.visibility = View.GONE
    }

    private fun getAdInfos(): List<DfpInfo>? {
        val json = loadText("common_ad_infos")
        // An empty stored value means no settings have been saved; decoding errors are not caught
        // here and reach the caller.
        if (json == "") return null
        return nonstrictJson().decodeFromString(ListSerializer(DfpInfo.serializer()), json)
    }

    companion object {
        const val BANNER_AD_POSITION = "admob_android_banner"
    }
}
