/*
 * Shows the app's HTML pages in a WebView inside a scroll view and turns links with custom schemes
 * into native actions. onViewCreated installs a WebViewClient that sends every link to
 * shouldStartLoad, which switches on the scheme and, for iapi links, on the host. startFile holds
 * the current page name; onPageFinished, the lifecycle methods, location toggling and the
 * guide-button code read it with !!, so it must be non-null whenever they run. loadApi calls the
 * server on a background coroutine and posts callbacks and alerts back through mHandler. Scroll
 * events from the WebView and the scroll view are debounced into two states for an optional
 * listener.
 */
package jp.fennelio.park.UI

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2

import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.ads.AdView
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.Date

import jp.fennelio.park.R
import jp.fennelio.park.Action.AdAction
import jp.fennelio.park.Action.BrowserAction
import jp.fennelio.park.Action.FirebaseAction
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.CLEAR_HISTORY_FILE
import jp.fennelio.park.Common.IGNORE_TITLE_BAR_FILE
import jp.fennelio.park.Common.SHOW_REVIEW_PROMOTION_FILE
import jp.fennelio.park.Common.apiLastTime
import jp.fennelio.park.Common.callApi
import jp.fennelio.park.Common.evaluateJavascript
import jp.fennelio.park.Common.getClinicList
import jp.fennelio.park.Common.gsonDoubleToInt
import jp.fennelio.park.Common.isNewMessage
import jp.fennelio.park.Common.memberId
import jp.fennelio.park.Common.openBrowser
import jp.fennelio.park.Common.saveLastBrowseTime
import jp.fennelio.park.Common.showAlertWithCloseButton
import jp.fennelio.park.Common.showInaccessibleAlert
import jp.fennelio.park.databinding.FragmentBrowserBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fragment for one web screen; the first instance created becomes rootFragment and owns the
 * back-stack listener.
 */
class BrowserFragment : MapAndLocationFragment() {

    /**
     * Number waiting for the call permission. It is not set in this class; the permission callback
     * at the end reads it and then clears it, whether or not permission was granted.
     */
    var phoneCallUri: Uri? = null

    //reload bar and view
    var reloadBar: View? = null

    /**
     * Not assigned or read in this class.
     */
    var reloadBarSpaceView: TextView? = null

    //ad space and view
    var adSpace: TextView? = null
    /**
     * adSpace is not assigned here, but its measured height is subtracted when the guide button is
     * positioned.
     */
    var adSpaceView: TextView? = null

    // scrollTo後のページ読み込み時にスクロール位置を保持する
    private var keepScrollPositionFlg: Boolean = false

    /**
     * Set by a file link with isClearHistory=true and by updateNoticeCategoryPage; the next
     * onPageFinished clears the WebView history and resets it.
     */
    var doClearHistory = false

    /**
     * Created in onViewCreated and added at the bottom of viewPager; bottomBannerAdView is its
     * first child, or null if that child is not an AdView.
     */
    private var lAdContainerLayout: RelativeLayout? = null
    // 画面下部のバナー広告（lAdContainerLayoutに表示）
    val bottomBannerAdView: AdView? get() = lAdContainerLayout?.getChildAt(0) as? AdView
    /**
     * When both ad views are null, onPageFinished sizes the WebView to the viewPager height; their
     * heights also shift scroll offsets and the guide-button maths.
     */
    var adMobTopView: AdView? = null
    /**
     * Its measured height (0 when null) is subtracted when the top of the footer is worked out.
     */
    var adMobBottomView: AdView? = null
    /**
     * Set by the showad host and cleared on every file navigation; reactivatePage shows the banner
     * again only while it is true.
     */
    var hasShowAd = false
    /**
     * Set once a clinicTop.html page finishes loading; nothing in this class resets it.
     */
    var isDisplayClinicTop = false

    // web page load completed time
    private var loadTime = Date()

    /**
     * API names from the last reloadapi link; reloadCheck compares each one with loadTime.
     */
    private var reloadapinames: List<String>? = null
    /**
     * Current page: the last path segment plus its query, e.g. "clinicTop.html?from=bookmark".
     * Checks use contains, indexOf or equality, so the query matters only for exact matches.
     */
    var startFile: String? = null
    /**
     * Title from the title host, applied to the activity again each time the page is reactivated.
     */
    var pageTitle = ""

    /**
     * Bundle keys under which startFile and isLegacyHtml survive fragment recreation.
     */
    private val keyStartFile = "startFile"
    private val keyLegacyHtml = "isLegacyHtml"

    /**
     * Built when the fragment is constructed, with whatever mainApplication.mainActivity is at
     * that moment.
     */
    var browserAction = BrowserAction(mainApplication.mainActivity)
    private var adAction = AdAction(mainApplication.mainActivity)

    /**
     * Gets 1 on every scroll event and 0 once scrolling has paused for 300 ms.
     */
    private var onScrollStateListener: OnScrollStateListener? = null
    // 子画面からの戻りの検知は、ビューが作り直されても一度だけ登録する
    private var isBackStackListenerAdded = false

    /**
     * Handler on the main looper, used only to debounce the end of scrolling.
     */
    private val scrollCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Posted again on each scroll event, so it runs only after a quiet period.
     */
    private val scrollCheckRunnable: Runnable = Runnable { onScrollStateListener?.onScrollStateChanged(0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static WebView switch that affects every WebView in the process; it is on only when the
        // app carries the debuggable flag.
        WebView.setWebContentsDebuggingEnabled(0 != (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))

        // 再作成の場合は、復旧に必要な情報を取得する
        if (savedInstanceState != null) {
            // Restore before any view exists, because onViewCreated and onResume dereference
            // startFile.
            startFile = savedInstanceState.getString(keyStartFile)
            isLegacyHtml = savedInstanceState.getBoolean(keyLegacyHtml)
        }

        // ルートフラグメント
        if (rootFragment == null) {
            // Only the first BrowserFragment to see a null rootFragment claims it; later instances
            // leave it alone.
            rootFragment = this
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 再作成に備えて、復旧に必要な情報を保存しておく
        outState.putString(keyStartFile, startFile)
        // isLegacyHtml chooses which search page name toggleLocationAcquisition looks for, so it
        // must survive recreation together with startFile.
        outState.putBoolean(keyLegacyHtml, isLegacyHtml)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wrap-height container placed at the bottom of viewPager; AdAction puts the banner into
        // it.
        lAdContainerLayout = RelativeLayout(requireContext()).also {
            binding.viewPager.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }

        // JavaScript is needed because the fragment runs scripts in the page (callbacks,
        // api_reload, guide-button styling).
        binding.webView.settings.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only API 21 and above have this setting; it lets pages mix insecure and secure
                // resources.
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            javaScriptEnabled = true
            domStorageEnabled = true
            binding.webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        }

        // 医院検索画面の場合のみ位置情報を取得する
        toggleLocationAcquisition()

        // Only the root registers, and only once per instance. The flag is a field, so it survives
        // view recreation and stops duplicate listeners.
        if (rootFragment == this && !isBackStackListenerAdded) {
            isBackStackListenerAdded = true
            // In MainActivity child screens sit on the root's child manager; in other activities
            // they sit on the activity's manager.
            val manager: FragmentManager = if (activity is MainActivity) {
                rootFragment!!.childFragmentManager
            } else {
                requireActivity().supportFragmentManager
            }

            // 子画面からの戻りを検知
            manager.addOnBackStackChangedListener {
                val count = manager.backStackEntryCount
                // A smaller count means a child screen was popped (e.g. 3 to 2). Refresh the back
                // button and the tab then, but not while a pop-to-root is running.
                if (count < rootFragment!!.lastBackStackEntryCount && !isPopToRootProcessing) {
                    switchBackButtonDisplay()
                    reactivateTab()
                }
                // Recorded on every change, pushes included, so the next comparison starts from
                // the current depth.
                rootFragment!!.lastBackStackEntryCount = count
            }
        }

        //ページの変更検知
        binding.webView.webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from loading the URL; shouldStartLoad decides which
            // links are handled natively.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (request.url != null) {
                    shouldStartLoad(request.url)
                } else {
                    false
                }
            }

            // Variant used below API 24; it parses the string and applies the same rules.
            @Deprecated("APIレベル24未満で使用")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return if (url != null) {
                    shouldStartLoad(Uri.parse(url))
                } else {
                    false
                }
            }

            // Runs after each load. It applies per-page extras keyed on startFile and then shows
            // the WebView again.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                view ?: return

                // Only the path is compared with the page lists, so the query is ignored, e.g.
                // "index.html?test=1" has path "index.html".
                val planUrl = Uri.parse(startFile)

                // レビュー促進ダイアログを表示する
                val showReviewPromotionFileContains = SHOW_REVIEW_PROMOTION_FILE.contains(planUrl.path)
                if (showReviewPromotionFileContains) {
                    browserAction.showReviewPromotion(context, activity)
                }

                // 履歴削除
                if (doClearHistory || CLEAR_HISTORY_FILE.contains(planUrl.path)) {
                    // Cleared only once the new page has finished, so the history restarts from
                    // the page now shown.
                    view.clearHistory()
                    doClearHistory = false
                }

                // 広告がない場合はviewPagerの高さに合わせる
                if (adMobTopView == null && adMobBottomView == null) {
                    // Without ads the WebView fills exactly the pager height.
                    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, binding.viewPager.height)
                }

                Log.d("onPageFinished", "onPageFinished")
                // iframeの高さをコンテンツに合わせて調整する
                if (startFile == "1.1_policy1st.html") {
                    // Exact match only. It sets the parent's iframe_policy1st element to the
                    // body's scroll height plus 1000 px.
                    evaluateJavascript(binding.webView, "var PageHeight = document.body.scrollHeight + 1000;\nwindow.parent.document.getElementById('iframe_policy1st').style.height = PageHeight + 'px';")
                }

                // 予約完了画面でスクロール位置保持中以外は最上部にスクロールする
                if (!(startFile!!.contains("bookingComplete.html") && keepScrollPositionFlg)) {
                    // Jumps to the top after every load, except a booking-complete page loaded
                    // right after a scrollTo.
                    binding.contentScrollView.fullScroll(ScrollView.FOCUS_UP)
                }
                // Reset on every load, so a scrollTo protects only the next page load.
                keepScrollPositionFlg = false

                // クリニックTOP画面へ遷移フラグオン
                if (startFile!!.contains("clinicTop.html")) {
                    isDisplayClinicTop = true
                }

                if (startFile!!.contains("bookingComplete.html")) {
                    // The guide button depends on the page's final layout, so it is placed after
                    // load and again on every scroll.
                    updateGuideButton()
                }

                // In OtherActivity the WebView becomes visible 200 ms after the load; elsewhere it
                // is posted with no delay.
                val delay = if (activity is OtherActivity) {
                    200
                } else {
                    0
                }.toLong()

                mHandler.postDelayed({ view.visibility = View.VISIBLE }, delay)
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && activity is MainActivity) {
            if (rootFragment != this) {
                // Below API 21, non-root screens in MainActivity render the WebView in software.
                binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        }

        // スクロールを監視
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and above have per-view scroll listeners; older versions use the view-tree
            // observer. Both paths feed onScrollChanged.
            binding.webView.setOnScrollChangeListener { _, _, _, _, _ -> onScrollChanged()}
            binding.contentScrollView.setOnScrollChangeListener { _, _, _, _, _ -> onScrollChanged()}
        }
        else {
            binding.webView.viewTreeObserver.addOnScrollChangedListener { onScrollChanged() }
            binding.contentScrollView.viewTreeObserver.addOnScrollChangedListener { onScrollChanged() }
        }
    }

    /**
     * 医院検索画面の場合のみ位置情報取得を開始し、それ以外は停止する
     */
    fun toggleLocationAcquisition(isShow: Boolean = true) {
        // Legacy HTML uses a different search page name.
        val searchFile = if (!isLegacyHtml) "clinicSearch.html" else "1.6_iclinic_search.html"
        // indexOf == 0 means startFile begins with the name, e.g. "clinicSearch.html?x=1" matches
        // but "a/clinicSearch.html" does not. isShow=false always stops location updates.
        if (startFile!!.indexOf(searchFile) == 0 && isShow) {
            locationStart()
            return
        }
        locationStop()
    }

    override fun onResume() {
        // Order: back button, then a notice reload if needed, then the first load or a tab
        // refresh, then location, then the banner.
        super.onResume()

        switchBackButtonDisplay()

        // お知らせカテゴリ一覧は再読み込みする
        if (startFile!!.contains("noticeCategoryList.html")) {
            // The notice category list is reloaded each time the screen resumes.
            updateNoticeCategoryPage()
        }

        // 未読み込みなら初期ページを読み込む
        if (binding.webView.url == null) {
            // A null url means nothing has loaded in this WebView yet; otherwise the existing page
            // is only refreshed.
            browserAction.loadStartPage(this)
        } else {
            reactivateTab()
        }

        toggleLocationAcquisition()

        if (bottomBannerAdView != null) {
            // Resumes the banner that onPause paused.
            bottomBannerAdView!!.resume()
        }
    }

    override fun onPause() {
        // The banner is paused before super.onPause, and location is stopped after it.
        if (bottomBannerAdView != null) {
            bottomBannerAdView!!.pause()
        }

        super.onPause()

        // 位置情報取得を停止する
        toggleLocationAcquisition(false)
    }

    /**
     * OtherActivity shows an up arrow. Elsewhere the navigation slot shows the app icon with no
     * click action. The activity must be an AppCompatActivity with a support action bar and an
     * R.id.toolbar.
     */
    private fun switchBackButtonDisplay() {
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (activity is OtherActivity) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        } else {
            actionBar!!.setDisplayHomeAsUpEnabled(false)
            actionBar.setHomeAsUpIndicator(null)
            requireActivity().findViewById<Toolbar>(R.id.toolbar).also { toolbar ->
                toolbar.setNavigationIcon(R.drawable.icon_app_48)
                toolbar.setNavigationOnClickListener(null)
            }
        }
    }

    /**
     * タイトルバーの表示・非表示を切り替える
     */
    private fun switchTitleBarDisplay(name: String) {
        // Tested with the whole startFile, query included, against IGNORE_TITLE_BAR_FILE.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (IGNORE_TITLE_BAR_FILE.contains(name)) {
            actionBar!!.hide()
        } else {
            actionBar!!.show()
        }
    }

    /**
     * Called when the screen comes back into view: on resume with a loaded page, or after a child
     * screen is popped.
     */
    private fun reactivateTab() {
        toggleLocationAcquisition()
        reactivatePage()
    }

    private fun reactivatePage() {
        // The banner is hidden first and shown again near the end only if the page had asked for
        // ads (hasShowAd).
        adAction.hideBannerAd()

        // タイトルを設定
        requireActivity().setTitle(pageTitle)

        // resumeReload runs before reloadCheck, which may then call api_reload() in the page.
        browserAction.resumeReload(binding.webView)

        reloadCheck()

        // タイトルバーの表示調整
        switchTitleBarDisplay(startFile!!)

        // 戻るボタンの表示調整
        switchBackButtonDisplay()

        if (hasShowAd) {
            adAction.showBannerAd(context, lAdContainerLayout)
        }

        if (startFile!!.contains("noticeCategoryList.html")) {
            // Kept hidden until onPageFinished makes it visible, so the old list is not seen while
            // the new one loads.
            binding.webView.visibility = View.INVISIBLE
            updateNoticeCategoryPage()
        }
    }

    /**
     * お知らせカテゴリをリロードする。
     */
    fun updateNoticeCategoryPage() {
        // startFile changes before loadStartPage, which is given this fragment, and the next
        // finished load clears the history.
        startFile = browserAction.getNoticeCategoryListUrl()
        browserAction.loadStartPage(this)
        doClearHistory = true
    }

    /**
     * Returns true when the link was handled natively, and false so the WebView loads other
     * schemes such as http and https itself.
     */
    private fun shouldStartLoad(uri: Uri): Boolean {
        // 通常のタップ処理に戻す
        val pager = activity?.findViewById<View>(R.id.viewPagerMain) as? ViewPager2
        // Swiping the pager is enabled again on every link; mapshow is the only place that turns
        // it off.
        pager?.isUserInputEnabled = true

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (mapLayout == null || mapLayout!!.visibility == View.GONE)) {
            if (memberId == "") {
                // Below API 21, with no visible map and an empty memberId, the WebView switches to
                // software rendering.
                binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        }

        when (uri.scheme) {
            "tel" -> {
                // 電話番号リンクで発動
                browserAction.requestPhoneCall(uri, this)
                // The WebView never opens tel links; browserAction handles the call.
                return true
            }


            "file" -> {
                // Mapを閉じる
                hideMap()

                // isClearHistoryがtrueの場合は履歴を削除し、そのパラメータを取り除く
                var builder = uri.buildUpon()
                // Only the exact value "true" counts. The query is then rebuilt without
                // isClearHistory, e.g. "?isClearHistory=true&from=bookmark" becomes
                // "?from=bookmark". A name that appears more than once keeps only its first value.
                val isClearHistory = uri.getQueryParameter("isClearHistory")
                if (isClearHistory != null && "true" == isClearHistory) {
                    doClearHistory = true
                    builder = builder.clearQuery()
                    val parameterNames = uri.queryParameterNames
                    for (name in parameterNames) {
                        if ("isClearHistory" != name) {
                            builder.appendQueryParameter(name, uri.getQueryParameter(name))
                            (activity as BaseActivity).hideProgressView(true)
                        }
                    }
                }

                val newUri = builder.build()
                // Last segment of the path, after any trailing slash is trimmed, e.g.
                // "/a/b/clinicTop.html" gives "clinicTop.html".
                val path = newUri.encodedPath?.trimEnd('/')?.substringAfterLast('/')
                val newUrl = newUri.toString()
                val url = uri.toString()
                // The index is found in the original URL and used to cut the rebuilt one; both
                // share everything before the query.
                val startLetter = url.lastIndexOf(path!!)
                startFile = newUrl.substring(startLetter)
                // 例 member/M02/clinicTop.html?&from=bookmark
                // 例 index.html?test=1&from=bookmark

                toggleLocationAcquisition()

                // 広告の表示を解除
                hasShowAd = false
                // hasShowAd was cleared just above, so reactivatePage shows no banner until the
                // new page sends showad.
                browserAction.loadStartPage(this)

                // タイトル部分
                switchTitleBarDisplay(startFile!!)
                return true
            }
            "iapi" -> {
                // Every iapi link is consumed. startwait, stopwait and unknown hosts fall through
                // to the final return true.
                when (uri.host) {
                    "startwait" -> (activity as BaseActivity).showProgressView()

                    "opennativesettings" -> {
                        browserAction.openNativeSettings(requireContext())
                        return true
                    }

                    "setcurrentinfotab" -> {
                        browserAction.setCurrentInfoTab(binding.webView)
                        return true
                    }

                    "changecurrenttabtobooking" -> {
                        if (activity is OtherActivity) {
                            requireActivity().finish()
                        }
                        // If this screen is in OtherActivity it is finished first, then the main
                        // activity switches tabs.
                        browserAction.changeCurrentTabToBooking(mainApplication.mainActivity)
                        return true
                    }


                    "getcurrenttabindex" -> {
                        browserAction.getCurrentTabIndex(activity, binding.webView)
                        return true
                    }

                    "showad" -> {
                        adAction.showBannerAd(context, lAdContainerLayout)
                        hasShowAd = true
                        return true
                    }

                    "hideadmob" -> {
                        adAction.hideAdMobView(this)
                        return true
                    }
                    "showreloadbar" -> {
                        browserAction.showReloadBar(startFile, this)
                        return true
                    }
                    "getnotificationpermission" -> {
                        browserAction.getNotificationPermission(requireContext(), binding.webView)
                        return true
                    }
                    "savelastbrowsetime" -> run {
                        // category_code must be present; the !! throws without it.
                        val categoryCode = uri.getQueryParameter("category_code")
                        saveLastBrowseTime(categoryCode!!, Date())
                        // The badge is refreshed on the main dispatcher after the browse time is
                        // saved.
                        GlobalScope.launch(Dispatchers.Main) { // メインアクティビティのお知らせバッジ更新
                            mainApplication.mainActivity!!.setTabNoticeBadge(isNewMessage(true))
                        }
                        return true
                    }
                    "alert" -> {
                        browserAction.showAlert(uri, activity, binding.webView)
                        return true
                    }

                    "close" -> {
                        browserAction.close(activity, this)
                        return true
                    }

                    "hidereloadbar" -> {
                        browserAction.hideReloadBar(this)
                        return true
                    }

                    "showcontent" -> {
                        browserAction.addContent(this)
                        return true
                    }

                    "sendwebevent" -> {
                        sendWebEvent(uri)
                        return true
                    }

                    "scrollTo" -> {
                        // スクロール位置を保持するフラグ
                        val contentOffsetY = uri.getQueryParameter("contentOffsetY")
                        val pixelRatio = uri.getQueryParameter("pixelRatio")
                        if (contentOffsetY != null && pixelRatio != null) {
                            // Page offset in CSS pixels times the pixel ratio gives device pixels,
                            // e.g. 120 × 2.5 = 300. A 150 px top ad makes the target 450.
                            val offset = contentOffsetY.toFloat() * pixelRatio.toFloat()
                            val intOffset = offset.toInt()
                            // Tells the next onPageFinished not to jump back to the top on a
                            // booking-complete page.
                            keepScrollPositionFlg = true

                            binding.contentScrollView.smoothScrollTo(0, intOffset + (adMobTopView?.measuredHeight ?: 0))
                        }
                        return true
                    }

                    "scrolltop" -> {
                        browserAction.scrollTop(this)
                        return true
                    }

                    "resigned" -> {
                        browserAction.resigned(activity as BaseActivity)
                        return true
                    }

                    "bg" -> {
                        val hex = uri.getQueryParameter("hex")
                        Log.d("override url", hex.toString())
                        // The value comes without '#', e.g. hex=ffffff becomes "#ffffff". A
                        // missing or empty value leaves the background as it is.
                        if (hex != null && hex != "") {
                            binding.viewPager.setBackgroundColor(Color.parseColor("#$hex"))
                        }
                        return true
                    }

                    "pop" -> {
                        // Outside MainActivity with no history, the screen closes if it is an
                        // OtherActivity; in any other activity the link is just consumed.
                        if (activity !is MainActivity && !binding.webView.canGoBack()) {
                            if (activity is OtherActivity) {
                                requireActivity().finish()
                            }
                            return true
                        }
                        val num = uri.getQueryParameter("num")
                        // num defaults to 1, e.g. num=3 goes back three entries.
                        val count = if (num != null && num.isNotEmpty()) num.toInt() else 1
                        browserAction.pop(binding.webView, count)
                        return true
                    }

                    "title" -> {
                        // The title is the first path segment, URL-decoded as UTF-8, e.g.
                        // "My%20Page" becomes "My Page".
                        pageTitle = URLDecoder.decode(uri.pathSegments[0], "UTF-8")
                        if (activity != null) {
                            requireActivity().setTitle(pageTitle)
                        }
                        return true
                    }

                    "loadapi" -> {
                        // c0300 goes through getClinicList on a background coroutine; every other
                        // API goes through loadApi.
                        if (uri.pathSegments[0] == "c0300") {
                            GlobalScope.launch { getClinicList(this@BrowserFragment) }
                        } else {
                            loadApi(uri)
                        }
                        return true
                    }

                    "reloadapi" -> {
                        // Everything after the leading slash, split on commas, e.g. "/apiA,reload"
                        // gives ["apiA", "reload"]. reloadCheck uses it later.
                        val apiNames = uri.path?.substring(1)
                        Log.d("reloadapi", apiNames.toString())
                        reloadapinames = apiNames?.split(",")
                        return true
                    }

                    "maphide" -> {
                        hideMap()
                        return true
                    }

                    "mapshow" -> {
                        // Swiping is turned off while the map is shown so the pager does not take
                        // its gestures; the next link turns it back on.
                        pager?.isUserInputEnabled = false
                        showMap(uri)
                        return true
                    }

                    "rightbuttonitem" -> {
                        Log.d("override url", "rightbuttonitem")
                        return true
                    }

                    "adjustheight" -> {
                        browserAction.adjustHeight(uri, this)
                        return true
                    }

                    "stopwait" -> (activity as BaseActivity).hideProgressView()

                    "getlocation" -> {
                        browserAction.getLocation(locationManager, this)
                        return true
                    }

                    "islogin" -> {
                        browserAction.isLogin(uri, binding.webView)
                        return true
                    }
                }
                return true
            }
            "opens", "open" -> {
                // opens
                if (uri.scheme == "opens") {
                    val url = uri.toString().replace("opens://", "https://")
                    openBrowser(url, requireActivity())
                    return true
                }
                openBrowser(uri.toString().replace("open://", "http://"), requireActivity())
                return true
            }
            "openstore" -> {
                // Always opens this app's own store listing, whatever the URI holds.
                openBrowser("market://details?id=jp.fennelio.park", requireActivity())
                return true
            }
            "openlandscapewebpage" -> {
                val landscapeWebPageURL = uri.toString()
                // The whole URI, scheme included, is passed to the landscape activity.
                val intent = Intent(activity, LandscapeWebPageActivity::class.java)
                intent.putExtra("Landscape_web_page_URL", landscapeWebPageURL)
                startActivity(intent)
                return true
            }
        }
        // Schemes not listed above, such as http and https, load in the WebView.
        return false
    }

    /**
     * Calls the API named by the first path segment with the query value p (default ""). If a
     * callback is given, the raw JSON is passed to that page function.
     */
    private fun loadApi(uri: Uri) {

        // アクセス不可の間はアラートを表示する
        if (!ApiTimeoutUtil.isAccessible()) {
            showInaccessibleAlert(requireActivity())
            return
        }

        val pathSegments = uri.pathSegments
        if (pathSegments.size == 0) {
            return
        }
        val api = uri.pathSegments[0]
        val params = uri.getQueryParameter("p") ?: ""
        // コールバック関数
        val callback = uri.getQueryParameter("callback")
        val baseActivity = activity as BaseActivity
        // Shown before the coroutine starts and always hidden in finally, on success and on every
        // error path.
        baseActivity.showProgressView()

        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so UI work is posted
        // through mHandler.
        GlobalScope.launch {
            try {
                val jsonData = callApi(api, params, this@BrowserFragment)
                // The parse only checks that the body is a JSON object; the callback gets the
                // original string, e.g. "onData({...});".
                val dataMap = gsonDoubleToInt.fromJson<Map<String, Any>?>(jsonData, object : TypeToken<Map<String, Any>>() {}.type)
                if (dataMap != null) {
                    if (callback != null && jsonData != null) {
                        mHandler.post { evaluateJavascript(binding.webView, "$callback($jsonData);") }
                    }
                }
            } catch (e: JsonSyntaxException) {
                // Malformed JSON is only logged; the page receives no callback.
                Log.d("JSON Parse Error", e.message.toString())
            }
            catch (e: FuelError) {
                mHandler.post {
                    // An unknown host means no network, so the alert asks the user to check the
                    // connection.
                    if (e.exception is UnknownHostException) {
                        showAlertWithCloseButton(
                                requireActivity(), "ネットワークエラー", "ネットワーク接続を確認してください", "閉じる")
                    } else {
                        val statusCode = e.response.statusCode

                        // タイムアウト系のエラーはアクセス不可として扱う
                        if (statusCode == 408 || statusCode == 502 || statusCode == 503) {
                            ApiTimeoutUtil.setLastErrorTime(Date())
                            showInaccessibleAlert(requireActivity())
                        } else {
                            var errorMessage = e.message
                            if (errorMessage == null) {
                                // An empty message is shown when the error has none.
                                errorMessage = ""
                            }
                            showAlertWithCloseButton(
                                    requireActivity(), "ネットワークエラー", errorMessage, "閉じる")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("Load API Exception", e.message.toString())
            } finally {
                mHandler.post {
                    baseActivity.hideProgressView()
                }
            }
        }
    }

    /**
     * Tells the page to reload if "reload" is listed or any listed API was called after loadTime.
     * Every non-"reload" name must have an apiLastTime entry, or the !! throws.
     */
    private fun reloadCheck() {
        // reload api check
        if (reloadapinames != null && reloadapinames!!.isNotEmpty()) {
            var isReload = false
            for (reloadapiname in reloadapinames!!) {
                // "reload"は常にリロード対象、それ以外は前回読み込み後にAPIが呼ばれていればリロード
                if (reloadapiname == "reload" || apiLastTime[reloadapiname]!!.compareTo(loadTime) > 0) {
                    isReload = true
                }
            }
            if (isReload) {
                // Reset first, so the next check measures from this reload, e.g. an API called at
                // 10:05 after a 10:00 load triggers one reload.
                loadTime = Date()
                evaluateJavascript(binding.webView, "api_reload();")
            }
        }
    }

    /******************************* Binding ********************************/
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The binding is released elsewhere, so the view is tied to _binding from here.
        _binding = FragmentBrowserBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * 予約完了画面のガイドボタンの位置と表示を更新する
     */
    fun updateGuideButton()  {
        // The two checks cannot both be true: the questionnaire guide is used when ubie-box
        // exists, and the add-message guide only when it does not. evaluateJavascript returns the
        // result as the string "true" or "false".
        this.binding.webView.evaluateJavascript("document.getElementById('ubie-box') != null" ) {
            if (!it.isNullOrEmpty() && it.toBoolean() == true) {
                updateGuideButtonPosition("ipk-guide-to-questionnaire")
                updateGuideButtonVisibility("ipk-guide-to-questionnaire", "ubie-box")
            }
        }
        this.binding.webView.evaluateJavascript("document.getElementById('ubie-box') == null && document.getElementById('complete-add-message-box') != null" ) {
            if (!it.isNullOrEmpty() && it.toBoolean() == true) {
                updateGuideButtonPosition("ipk-guide-to-add-message")
                updateGuideButtonVisibility("ipk-guide-to-add-message", "complete-add-message-box")
            }
        }
    }

    /**
     * Pins the guide button's CSS bottom to the footer top. The device-pixel distance is divided
     * by window.devicePixelRatio to get CSS pixels.
     */
    private fun updateGuideButtonPosition(guideBtnClassName: String) {
        // 例: guideBtnClassName: "ipk-guide-to-questionnaire"
        this.binding.webView.evaluateJavascript("window.devicePixelRatio") { rate ->
            if (rate == null) {
                return@evaluateJavascript
            }
            // 1. フッター上端の位置を算出
            val topOfFooter = this.binding.linearLayout.measuredHeight - this.binding.contentScrollView.measuredHeight - (this.adMobBottomView?.measuredHeight ?: 0) - (this.adSpace?.measuredHeight ?: 0) - this.binding.contentScrollView.scrollY

            // 2. webview換算にする
            val topLocOfFooterWithWeb = topOfFooter.toFloat() / rate.toFloat()

            // 3. 座標修正
            this.binding.webView.evaluateJavascript("document.getElementsByClassName('" + guideBtnClassName + "')[0].style.bottom = '" + topLocOfFooterWithWeb + "px'") {}
        }
    }

    /**
     * targetClassName is used as an element id. The button is shown while that element's bottom
     * reaches the lower edge of the visible area, and hidden once the element is fully above it.
     */
    private fun updateGuideButtonVisibility(guideBtnClassName: String, targetClassName: String) {
        // 対象エリアの下端の位置によってガイドボタンの表示を切り替える
        this.binding.webView.evaluateJavascript("window.devicePixelRatio") { rate ->
            if (rate == null) {
                return@evaluateJavascript
            }

            // 1. 対象エリアの下端の位置を取得
            this.binding.webView.evaluateJavascript("document.getElementById('" + targetClassName + "').getBoundingClientRect().bottom") {
                if (it == null) {
                    return@evaluateJavascript
                }
                // The bounding rect is in CSS pixels, so it is scaled to device pixels, e.g. 500 ×
                // 2 = 1000.
                val lastAreaPoint = (it.toFloat() * rate.toFloat())
                // Lower edge of the visible area in device pixels: scroll view height plus scroll
                // offset.
                val currentWebSize = this.binding.contentScrollView.measuredHeight + this.binding.contentScrollView.scrollY

                // e.g. 1800 + 0 − 100 (top ad) = 1700; an element bottom of 1000 is below 1700, so
                // the button gets is-hidden.
                if (lastAreaPoint >= currentWebSize - (this.adMobTopView?.measuredHeight ?: 0)) {
                    this.binding.webView.evaluateJavascript("document.getElementsByClassName('" + guideBtnClassName + "')[0].classList.remove('is-hidden')") {}
                } else {
                    this.binding.webView.evaluateJavascript("document.getElementsByClassName('" + guideBtnClassName + "')[0].classList.add('is-hidden')") {}
                }
            }
        }
    }

    /**
     * Reports 1 on each event and sets the 0 report to run 300 ms later. Repeated events keep
     * moving it, so 0 comes only after a 300 ms pause.
     */
    private fun onScrollChanged() {
        if(startFile!!.contains("bookingComplete.html")) {
            updateGuideButton()
        }

        onScrollStateListener?.onScrollStateChanged(1)

        // 既存のcheckScrollStopハンドラを削除
        scrollCheckHandler.removeCallbacks(scrollCheckRunnable)

        // 新たなcheckScrollStopハンドラを追加
        scrollCheckHandler.postDelayed(scrollCheckRunnable, 300)
    }

    /**
     * One listener at most; a new call replaces the previous one.
     */
    fun setOnScrollStateListener(onScrollStateListener: OnScrollStateListener) {
        this.onScrollStateListener = onScrollStateListener
    }

    /**
     * State 1 means scrolling, 0 means scrolling has stopped.
     */
    interface OnScrollStateListener {
        fun onScrollStateChanged(state: Int)
    }

    /**
     * eventType names the logged event and every other query value becomes a string parameter. For
     * example, ?eventType=tap&button=top logs "tap" with button=top.
     */
    private fun sendWebEvent(uri: Uri) {
        val firebaseAction = FirebaseAction()
        val bundle = Bundle()
        var eventType = ""

        // eventType以外のクエリはイベントのパラメータにする
        for (name in uri.queryParameterNames) {
            if (uri.getQueryParameter(name) != null) {
                if(name == "eventType") {
                    eventType = uri.getQueryParameter(name)!!
                } else {
                    val encodedValue = uri.getQueryParameter(name)!!
                    bundle.putString(name, encodedValue)
                }
            }
        }

        if(eventType != "") {
            // With no eventType, or an empty one, nothing is sent.
            firebaseAction.sendLogEvent(eventType, bundle)
        }
    }

    /**
     * 電話発信の権限要求。許可された場合のみ発信する
     */
    val phoneCallPermissionRequest: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Called only when the user grants the permission, using the URI stored before the
            // request.
            startActivity(Intent(Intent.ACTION_CALL, phoneCallUri))
        }
        // Cleared after both answers, so a later request has to store a new number.
        phoneCallUri = null
    }
}
