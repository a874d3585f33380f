/*
 * Runs the main screen: a four-page ViewPager2 whose pages are BrowserFragments, each tied to a
 * TabLayout tab with its own icon view, plus the overflow menu, back handling, notification and
 * app-link routing, and a startup update check. ViewStateAdapter creates the fragments and records
 * them in fragmentMap, and getCurrentFragment reads that map by the pager's current item, so most
 * actions work on whatever page is showing. On each resume the notice badge is refreshed, then
 * transitViewJob picks a tab unless handleAppLinks cancels it to open a linked clinic. The
 * instance registers itself in mainApplication during construction.
 */
package jp.fennelio.park.UI

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.tabs.TabLayoutMediator
import jp.fennelio.park.Action.BrowserAction
import jp.fennelio.park.Action.FirebaseAction
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.UpdateNecessity
import jp.fennelio.park.Common.lastBrowseTime
import jp.fennelio.park.Common.getMemberId
import jp.fennelio.park.Common.getNumberFromRemoteNotification
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.isNewMessage
import jp.fennelio.park.Common.isUpdateCheckTime
import jp.fennelio.park.Common.getMemberIclinicBusinesses
import jp.fennelio.park.Common.nonstrictJson
import jp.fennelio.park.Common.openBrowser
import jp.fennelio.park.Common.reset
import jp.fennelio.park.Common.saveLastBrowseTime
import jp.fennelio.park.Common.saveNextUpdateCheckTime
import jp.fennelio.park.Common.saveText
import jp.fennelio.park.Common.searchClinic
import jp.fennelio.park.Common.showAlertWithCloseButton
import jp.fennelio.park.Common.showAlertWithOkCancelButton
import jp.fennelio.park.Common.showInaccessibleAlert
import jp.fennelio.park.Common.startupCheck
import jp.fennelio.park.Common.version
import jp.fennelio.park.Model.ResMemberIClinicBusinesses
import jp.fennelio.park.Model.ResSearchClinic
import jp.fennelio.park.Model.ResStartupCheck
import jp.fennelio.park.MainApplication
import jp.fennelio.park.R
import jp.fennelio.park.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import java.net.UnknownHostException
import java.util.Date

/**
 * Holder for the running activity. MainActivity's init block stores itself in its mainActivity
 * field, and BrowserAction objects and refreshNoticeBadge reach the activity through it.
 */
var mainApplication: MainApplication = MainApplication()

/**
 * Request code passed with the Play services error dialog shown by isGooglePlayServiceAvailable.
 */
const val REQUEST_CODE_GOOGLE_PLAY_SERVICE_DIALOG = 100
/**
 * Intent extra keys that OtherActivity reads: the page to load and whether it is a legacy HTML
 * page.
 */
const val EXTRA_START_FILE = "EXTRA_START_FILE"
const val EXTRA_IS_LEGACY_HTML = "EXTRA_IS_LEGACY_HTML"

/**
 * Last tab_id read from a notification. receiveRemoteNotification sets it to 0 before parsing, so
 * missing extras or an unreadable value leave 0.
 */
var tabId = 0

class MainActivity : BaseActivity() {
    /**
     * One overflow-menu entry. text is the item title, html is the page or command key handled in
     * onOptionsItemSelected, and imageId is an icon resource; a null html makes the item do
     * nothing.
     */
    data class ListData(var text: String? = null, var html : String? = null, var imageId: Int? = null)
    private lateinit var binding: ActivityMainBinding

    /**
     * Built once when the activity object is constructed, so a member ID or UUID that changes
     * afterwards is not picked up until a new MainActivity exists.
     */
    private val param = "?member_id=" + getMemberId() + "&uuid=" + getUUID()
    /**
     * The list position doubles as the menu item ID given in onCreateOptionsMenu, so reordering
     * entries changes which action each ID triggers. Entries with "react/" open as non-legacy
     * pages with that prefix removed, plain file names and web addresses go out as legacy pages,
     * and the version line has no html and does nothing when tapped.
     */
    private val itemSource = listOf(
        ListData("ｉクリニック設定","react/setIClinic.html" + param, R.drawable.icon_arrow_next),
        ListData("診察券番号設定","5.5.1_card_no_setting.html", R.drawable.icon_arrow_next),
        ListData("本人・家族情報設定","5.6.1_family_list.html", R.drawable.icon_arrow_next),
        ListData("よくある質問","https://app.booking-service.example/prd/park_app_faq/", R.drawable.icon_arrow_next),
        ListData("利用規約","https://app.booking-service.example/prd/park_app_rules/", R.drawable.icon_arrow_next),
        ListData("プライバシーポリシー","privacy_policy", R.drawable.icon_arrow_next),
        ListData("お問い合わせ","5.7.1_contact.html", R.drawable.icon_arrow_next),
        ListData("バージョン : " + version())
    )

    /**
     * Runs during construction, before onCreate, so mainApplication.mainActivity already holds
     * this instance when the adapter and tab handlers create BrowserAction objects.
     */
    init {
        mainApplication.mainActivity = this
    }

    /**
     * Filled by ViewStateAdapter.createFragment and keyed by page position 0 to 3. A position
     * whose fragment has not been created yet has no entry, and getCurrentFragment then returns
     * null.
     */
    var fragmentMap: HashMap<Int, Fragment?> = hashMapOf() // View検出用MapフラグメントID：フラグメントクラス
    /**
     * Main-thread handler used for the delayed steps in back navigation and notice routing.
     * updateCheck also uses it to show dialogs from its background coroutine.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * True only until the first onResume, so the reload and update-check step there runs only on
     * later resumes.
     */
    private var isFirstResume = true
    private lateinit var imageView0: ImageView
    private lateinit var imageView1: ImageView
    private lateinit var imageView2: ImageView
    private lateinit var imageView3: ImageView
    /**
     * Icon pair for the notice tab. setTabNoticeBadge swaps both to the unread variants, and
     * changeTabViewState reads them whenever the page changes.
     */
    private var normalImageNoticeTab = R.drawable.tab_notice_1 // お知らせの通常時
    private var selectedImageNoticeTab = R.drawable.tab_notice_2 // お知らせの選択時

    /**
     * Enabled from registration, so every back press goes to showPreviousPage instead of the
     * default finish. showPreviousPage itself never finishes the activity.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            showPreviousPage()
        }
    }

    /**
     * Disables pager swiping while the web view reports a drag, so a sideways drag inside a page
     * does not switch tabs. Any other scroll state turns swiping back on.
     */
    private val onWebViewScrollStateListener = object : BrowserFragment.OnScrollStateListener {
        override fun onScrollStateChanged(scrollState: Int) {
            val state = scrollState != RecyclerView.SCROLL_STATE_DRAGGING
            binding.viewPagerMain.isUserInputEnabled = state
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Status-bar icons are drawn dark.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true

        // The window now draws behind the system bars. The listener pads the root by the bar
        // insets so content stays clear of them, and passes the insets on unchanged.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // システムバーの領域分だけパディングを設定
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding
            view.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom)

            insets
        }
        FirebaseAction().setFirebaseUserProperty()
        binding.viewPagerMain.adapter = ViewStateAdapter(this)
        // With four pages and a limit of 3, every page is within reach of whichever page is
        // current. All four fragments are therefore laid out and kept, and fragmentMap ends up
        // holding each of them.
        binding.viewPagerMain.offscreenPageLimit = 3
        // Sets titles by position. attach() creates the four tabs that the getTabAt calls below
        // depend on, and links tab selection to the pager.
        TabLayoutMediator(binding.tabLayout, binding.viewPagerMain) { tab, position ->
            when (position) {
                0 -> tab.text = "病院入口"
                1 -> tab.text = "私の予約"
                2 -> tab.text = "病院を探す"
                3 -> tab.text = "お知らせ"
            }
        }.attach()
        // Each tab gets its own layout_tab view. Inflating with the tab layout as parent but
        // attachToRoot false gives the view layout params without adding it.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tab0 = binding.tabLayout.getTabAt(0)
        val view0 = inflater.inflate(R.layout.layout_tab, findViewById<ViewGroup>(R.id.tabLayout), false)
        tab0!!.customView = view0
        imageView0 = view0.findViewById(R.id.imageView)
        imageView0.setImageResource(R.drawable.tab_entrance_1)

        val tab1 = binding.tabLayout.getTabAt(1)
        val view1 = inflater.inflate(R.layout.layout_tab, findViewById<ViewGroup>(R.id.tabLayout), false)
        tab1!!.customView = view1
        imageView1 = view1.findViewById(R.id.imageView)
        imageView1.setImageResource(R.drawable.tab_mybook_1)

        val tab2 = binding.tabLayout.getTabAt(2)
        val view2 = inflater.inflate(R.layout.layout_tab, findViewById<ViewGroup>(R.id.tabLayout), false)
        tab2!!.customView = view2
        imageView2 = view2.findViewById(R.id.imageView)
        imageView2.setImageResource(R.drawable.tab_search_1)

        val tab3 = binding.tabLayout.getTabAt(3)
        val view3 = inflater.inflate(R.layout.layout_tab, findViewById<ViewGroup>(R.id.tabLayout), false)
        tab3!!.customView = view3
        imageView3 = view3.findViewById(R.id.imageView)
        imageView3.setImageResource(R.drawable.tab_notice_1)

        val action = BrowserAction(mainApplication.mainActivity)
        // The custom tab view takes the tap, so this handler selects the tab itself. Tapping the
        // already-selected tab sends its page back to that tab's start page, unless startFile
        // already names it, and clears the history. The other three tabs follow the same pattern.
        view0.setOnClickListener {
            if (tab0.isSelected) {
                val fragment = getCurrentFragment()
                if (fragment != null && fragment is BrowserFragment) {
                    if (!fragment.startFile!!.contains("iclinic.html")) {
                        fragment.startFile = action.getIclinicUrl()
                        BrowserAction(mainApplication.mainActivity).loadStartPage(fragment)
                        fragment.doClearHistory = true
                    }
                }
            } else {
                tab0.select()
            }
        }
        view1.setOnClickListener {
            if (tab1.isSelected) {
                val fragment = getCurrentFragment()
                if (fragment != null && fragment is BrowserFragment) {
                    if (!fragment.startFile!!.contains("bookingList.html")) {
                        fragment.startFile = action.getBookingListUrl()
                        BrowserAction(mainApplication.mainActivity).loadStartPage(fragment)
                        fragment.doClearHistory = true
                    }
                }
            } else {
                tab1.select()
            }

        }
        view2.setOnClickListener {
            if (tab2.isSelected) {
                val fragment = getCurrentFragment()
                if (fragment != null && fragment is BrowserFragment) {
                    if (!fragment.startFile!!.contains("clinicSearch.html")) {
                        fragment.startFile = action.getClinicSearchUrl()
                        BrowserAction(mainApplication.mainActivity).loadStartPage(fragment)
                        fragment.doClearHistory = true
                    }
                }
            } else {
                tab2.select()
            }
        }
        view3.setOnClickListener {
            if (tab3.isSelected) {
                val fragment = getCurrentFragment()
                if (fragment != null && fragment is BrowserFragment) {
                    // Unlike the other tabs, this one checks the web view's current URL instead of
                    // startFile. A null URL leaves the page as it is.
                    val currentUrl = fragment.binding.webView.url
                    if (currentUrl != null && !currentUrl.contains("noticeCategoryList.html")) {
                        fragment.startFile = action.getNoticeCategoryListUrl()
                        BrowserAction(mainApplication.mainActivity).loadStartPage(fragment)
                        fragment.doClearHistory = true
                    }
                }
            } else {
                tab3.select()
            }
        }

        MobileAds.initialize(this) {}

        setSupportActionBar(binding.toolbar)
        // Opens on page 1 without animation. The page-change callback is only registered
        // afterwards, so the selected icon for this page is set here by hand.
        binding.viewPagerMain.setCurrentItem(1, false)
        imageView1.setImageResource(R.drawable.tab_mybook_2)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        binding.viewPagerMain.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Keeps the tab icons and the title in step with every page change, including the
                // programmatic setCurrentItem calls elsewhere.
                changeTabViewState(position)
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // Rechecks unread notices on every resume and updates the notice tab icon to match.
        GlobalScope.launch(Dispatchers.Main) {
            val hasNewMessage = isNewMessage(true)
            setTabNoticeBadge(hasNewMessage)
        }
        // The first resume after onCreate only clears the flag. On later resumes the current page
        // re-evaluates location use, reloads through resumeReload and, when isUpdateCheckTime
        // allows, runs updateCheck. If the current page is missing or not a BrowserFragment, the
        // cast throws and the whole step is only logged.
        if (isFirstResume) {
            isFirstResume = false
        } else {
            try {
                val fragment = getCurrentFragment() as BrowserFragment
                fragment.toggleLocationAcquisition()

                val action = BrowserAction(mainApplication.mainActivity)
                action.resumeReload(fragment.binding.webView)

                if (isUpdateCheckTime()) {
                    updateCheck()
                }
            } catch (ex: Exception){
                Log.d("MainActivity.onResume()", "ex.message:"+ ex.message)
            }
            }
        askNotificationPermission()
        // Queued on the pager so it runs after the current resume work. The tab-choosing job
        // starts first and is handed to handleAppLinks, which cancels it when the intent carries a
        // usable link. Clearing intent.data afterwards stops the same link from being handled
        // again on the next resume.
        binding.viewPagerMain.post {
            val transitViewCoroutine = transitViewJob()
            handleAppLinks(intent, transitViewCoroutine)
            intent.data = null
        }
    }
    /**
     * item.itemId is the itemSource index set in onCreateOptionsMenu. The html value is a command
     * key handled by the named branches, nothing, or a page. Example:
     * "react/setIClinic.html?member_id=…" contains "react/", so it becomes
     * "setIClinic.html?member_id=…" with isLegacyHtml false. "5.5.1_card_no_setting.html" is sent
     * as is with isLegacyHtml true. Either way OtherActivity receives the page through the two
     * extras.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val listData = itemSource[item.itemId]
        when(listData.html){
            "reset_member_info" -> { resetMemberInfo() }
            "reset_next_update_check_time" -> { resetUpdateCheckTime() }
            "reset_next_run_get_clinics" -> { resetRunGetClinics() }
            "exec_exception" -> { execException() }
            "privacy_policy" -> { openBrowser("https://corporate.booking-service.example/policy/", this) }
            null, "" -> {}
            else -> {
                val isLegacyHtml = !listData.html!!.contains("react/")
                var html = if (!isLegacyHtml) { listData.html!!.replace("react/", "") } else { listData.html!! }
                // lastBrowseTime is appended only for a non-legacy entry whose title is お知らせ.
                if (!isLegacyHtml && listData.text == "お知らせ") {
                    html += lastBrowseTime
                }
                val intent = Intent(this, OtherActivity::class.java)
                intent.putExtra(EXTRA_START_FILE, html)
                intent.putExtra(EXTRA_IS_LEGACY_HTML, isLegacyHtml)
                startActivity(intent)

            }
        }
        return super.onOptionsItemSelected(item)
    }
   /**
    * Picks the tab to show and returns the Job so handleAppLinks can cancel it. A notification
    * intent, meaning one with tab_id, takes precedence. Otherwise existing bookings lead to page
    * 1, then unread notices to page 3, and anything else to page 0. Each branch also sets its
    * selected icon directly.
    */
   private fun transitViewJob() = GlobalScope.launch(Dispatchers.Main) {
       if (didReceiveRemoteNotification(intent)) {
            receiveRemoteNotification(intent)
            return@launch
       } else if (bookingsPresent()) {
           binding.viewPagerMain.setCurrentItem(1, false)
           imageView1.setImageResource(R.drawable.tab_mybook_2)
       } else if (isNewMessage(true)) {
           binding.viewPagerMain.setCurrentItem(3, false)
           imageView3.setImageResource(R.drawable.tab_notice_4)
       } else {
           binding.viewPagerMain.setCurrentItem(0, false)
           imageView0.setImageResource(R.drawable.tab_entrance_2)
       }
    }
    private fun resetMemberInfo() {
        showAlertWithOkCancelButton(this, "UUID削除",  "UUIDを削除します。", "OK",
            {
                // On OK, stored member data is cleared with reset(). A second dialog then asks for
                // a restart, and its button calls ExitAppAction, which ends the process.
                reset()
                showAlertWithCloseButton(this, "再起動", "アプリを再起動してください。", "OK", {
                    ExitAppAction()
                })
            },
            "キャンセル")
    }
    private fun resetUpdateCheckTime() {
        showAlertWithOkCancelButton(this, "アップデート確認間隔リセット",  "アップデート確認間隔の時間をリセットしますか？", "OK",
            {
                // Clears the stored next update-check time.
                ResetUpdateCheckTimeAction()
            },
            "キャンセル")
    }
    private fun resetRunGetClinics() {
        showAlertWithOkCancelButton(this, "地図情報取得間隔リセット",  "地図情報取得間隔の時間をリセットしますか？", "OK",
            {
                // Clears the stored next run time for the clinic fetch.
                ResetRunGetClinicsAction()
            },
            "キャンセル")
    }
    private fun execException() {
        showAlertWithOkCancelButton(this, "UUID削除",  "異常終了させます。", "OK",
            {
                // ExecExceptionAction throws from inside the dialog's OK handler.
                ExecExceptionAction()
            },
            "キャンセル")
    }
    /**
     * Replaces the overflow icon, then adds one item per itemSource entry with both ID and order
     * set to its index. onOptionsItemSelected relies on that ID. A null menu gets no items.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val drawableMenu = ContextCompat.getDrawable(applicationContext, R.drawable.icon_menu_1)
        binding.toolbar.overflowIcon = drawableMenu
        itemSource.forEachIndexed { index, listData ->
            menu?.add(Menu.FIRST, index, index, listData.text)
        }
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Back navigation for the current tab. The first condition groups as bookingComplete.html OR
     * clinicTop.html OR (business.html AND not isDisplayClinicTop), because && binds tighter than
     * ||. On those pages the tab returns to the clinic entrance start page and drops its history.
     * The notice category list refreshes itself instead. Any other page steps back once in the web
     * view, and with no history goBack does nothing.
     */
    private fun showPreviousPage() {
        val fragment = getCurrentFragment()
        if (fragment != null && fragment is BrowserFragment) {
            fragment.hasShowAd = false
            if (fragment.startFile != "" && (fragment.startFile!!.contains("bookingComplete.html") || fragment.startFile!!.contains("clinicTop.html") || fragment.startFile!!.contains("business.html") && !fragment.isDisplayClinicTop)) {
                val action = BrowserAction(mainApplication.mainActivity)
                fragment.startFile = action.getIclinicUrl()
                action.loadStartPage(fragment)
                fragment.doClearHistory = true
                fragment.isDisplayClinicTop = false
            } else if (fragment.startFile != "" && fragment.startFile!!.contains("noticeCategoryList.html")) {
                fragment.updateNoticeCategoryPage()
            } else {
                fragment.hideMap()
                fragment.binding.webView.goBack()
                // After 100 ms, once the web view reports the previous URL, startFile is rebuilt
                // from it. A URL whose path is /dir/page.html with query x=1 gives
                // "page.html?x=1". The page content and location use are then refreshed for that
                // file.
                mHandler.postDelayed({
                    val uri = Uri.parse(fragment.binding.webView.url)
                    val result = uri.encodedPath?.trimEnd('/')?.substringAfterLast('/')
                    fragment.startFile =  uri.toString().substring(uri.toString().lastIndexOf(result!!))

                    BrowserAction(mainApplication.mainActivity).setContent(fragment)
                    fragment.toggleLocationAcquisition()

                }, 100)
            }
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
    fun getCurrentTabIndex(): Int { return binding.viewPagerMain.currentItem }
    /**
     * Null until ViewStateAdapter has created the fragment for the current position.
     */
    fun getCurrentFragment(): Fragment? { return fragmentMap[binding.viewPagerMain.currentItem] }
    /**
     * Resets all four icons to their normal images, then marks the one at position as selected;
     * the notice tab uses the badge-dependent pair. The title becomes the page's pageTitle, or その他
     * when the current page is missing or not a BrowserFragment.
     */
    private fun changeTabViewState(position: Int) {
        imageView0.setImageResource(R.drawable.tab_entrance_1)
        imageView1.setImageResource(R.drawable.tab_mybook_1)
        imageView2.setImageResource(R.drawable.tab_search_1)
        imageView3.setImageResource(normalImageNoticeTab)
        when (position) {
            0->{ imageView0.setImageResource(R.drawable.tab_entrance_2) }
            1->{ imageView1.setImageResource(R.drawable.tab_mybook_2) }
            2->{ imageView2.setImageResource(R.drawable.tab_search_2) }
            3->{ imageView3.setImageResource(selectedImageNoticeTab) }
        }
        val fragment = getCurrentFragment()
        title = if (fragment != null && fragment is BrowserFragment) {
            fragment.pageTitle
        } else "その他"
    }
    /**
     * Only the presence of a tab_id extra counts here; its value is parsed in
     * receiveRemoteNotification.
     */
    private fun didReceiveRemoteNotification(intent: Intent): Boolean {
        return intent.hasExtra("tab_id")
    }
    private fun receiveRemoteNotification(intent: Intent) {
        tabId = 0
        val extras = intent.extras ?: return
        if (!intent.hasExtra("tab_id")) {
            return
        }
        // tab_id 0 opens the bookings page at pager position 1, and 1 opens the notice category
        // given by category_code, which defaults to an empty string. Any other number only updates
        // tabId.
        tabId = getNumberFromRemoteNotification(extras, "tab_id") ?: 0
        val categoryCode = extras.getString("category_code", "")
         when (tabId) {
            0 -> changeCurrentTabToBookingList()
            1 -> moveNoticeCategory(categoryCode)
         }
    }
    /**
     * Switches to page 0 and, if it holds a BrowserFragment, reloads it at the clinic entrance
     * start page with history cleared. Otherwise only the page changes.
     */
    fun changeCurrentTabToBooking() {
        binding.viewPagerMain.setCurrentItem(0, false)
        val fragment = getCurrentFragment()
        var browserFragment: BrowserFragment? = null
        if (fragment is BrowserFragment) {
            browserFragment = fragment
        }
        val action = BrowserAction(mainApplication.mainActivity)
        browserFragment?.let {
            it.startFile = action.getIclinicUrl()
            action.loadStartPage(it)
            it.doClearHistory = true
        }
    }
    private fun changeCurrentTabToClinicEntrance() { binding.viewPagerMain.setCurrentItem(0, false) }
    private fun changeCurrentTabToBookingList() { binding.viewPagerMain.setCurrentItem(1, false) }
    private fun changeCurrentTabToClinicSearch() { binding.viewPagerMain.setCurrentItem(2, false) }
    private fun changeCurrentTabToNoticeCategoryList() {
        binding.viewPagerMain.currentItem = 3
        binding.viewPagerMain.setCurrentItem(3, false)
    }
    /**
     * Retries every 100 ms, with no limit, until the notice page's fragment has a view, hiding the
     * progress view on each try. The web view then steps back once. 200 ms later the category's
     * info list is loaded, its last browse time is stored as now, and the badge is refreshed so it
     * reflects that visit.
     */
    private fun moveNoticeCategory(categoryCode: String) {
        changeCurrentTabToNoticeCategoryList()
        val fragment = getCurrentFragment() as? BrowserFragment
        if (fragment?.view == null) {
            // フラグメントの表示準備ができるまで再試行
            mainApplication.mainActivity!!.hideProgressView()
            mHandler.postDelayed({
                moveNoticeCategory(categoryCode)
            }, 100)
            return
        }
        fragment?.binding?.webView?.goBack()
        mHandler.postDelayed({
            val action = BrowserAction(mainApplication.mainActivity)
            val url = action.getNoticeInfoListUrl(categoryCode)
            openUrl(url)
            saveLastBrowseTime(categoryCode, Date())
            GlobalScope.launch(Dispatchers.Main) {
                refreshNoticeBadge()
            }
        }, 200)
    }
    /**
     * Loads the URL only when the current page is a BrowserFragment; otherwise the call is
     * dropped.
     */
    private fun openUrl(url: String) {
        val fragment = getCurrentFragment()
        if (fragment != null && fragment is BrowserFragment) {
            fragment.binding?.webView?.loadUrl(url)
        }
    }
    /**
     * Chooses the plain or unread icon pair, then shows its selected or normal image depending on
     * whether the notice tab at position 3 is current. The stored pair is also what later page
     * changes use.
     */
    fun setTabNoticeBadge(hasNew: Boolean) {
        if (!hasNew) {
            normalImageNoticeTab = R.drawable.tab_notice_1 // お知らせの通常時
            selectedImageNoticeTab = R.drawable.tab_notice_2 // お知らせの選択時
        } else {
            normalImageNoticeTab = R.drawable.tab_notice_3
            selectedImageNoticeTab = R.drawable.tab_notice_4
        }
        if (binding.viewPagerMain.currentItem != 3) {
            this.imageView3.setImageResource(normalImageNoticeTab)
        } else {
            this.imageView3.setImageResource(selectedImageNoticeTab)
        }
    }
    /**
     * hasBookings runs on a GlobalScope coroutine with the default dispatcher, while the caller on
     * the main thread in transitViewJob suspends until it answers. Failures inside hasBookings
     * already come back as false.
     */
    private suspend fun bookingsPresent() = GlobalScope.async { hasBookings() }.await()
    /**
     * Runs the startup check and shows an update dialog when the server asks for one. It stops
     * early when Play services are unusable, in which case an error dialog is shown instead. When
     * ApiTimeoutUtil reports the API as inaccessible, it shows an alert whose button retries after
     * one second. The request runs on a background coroutine, so every dialog is posted to the
     * main thread through mHandler. Retries happen only when the user presses a dialog button.
     */
    internal fun updateCheck() {
        if (!isGooglePlayServiceAvailable()) {
            return
        }
        if (!ApiTimeoutUtil.isAccessible()) {
            showInaccessibleAlert(this) {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(1000)
                    updateCheck()
                }
            }
            return
        }
        GlobalScope.launch {
            val jsonString: String
            try {
                jsonString = startupCheck()
            } catch (e: FuelError) {
                // Errors fall into three cases. An unknown host shows a reconnect alert. Status
                // 408, 502 or 503 records the error time with ApiTimeoutUtil before showing the
                // inaccessible alert. Anything else shows the error message unless the activity is
                // finishing. Every button retries after one second.
                mHandler.post {
                    when {
                        e.exception is UnknownHostException -> {
                            showAlertWithCloseButton(this@MainActivity,
                                "ネットワークエラー",
                                "ネットワーク接続を確認してください",
                                "再接続") {
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(1000)
                                    updateCheck()
                                }
                            }
                        }
                        e.response.statusCode == 408 || e.response.statusCode == 502 || e.response.statusCode == 503 -> {
                            ApiTimeoutUtil.setLastErrorTime(Date())
                            showInaccessibleAlert(this@MainActivity) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    delay(1000)
                                    updateCheck()
                                }
                            }
                        }
                        else -> {
                            val errorString = e.message ?: ""
                            if (!this@MainActivity.isFinishing) {
                                showAlertWithCloseButton(
                                    this@MainActivity,
                                    "ネットワークエラー",
                                    errorString,
                                    "再接続") {
                                    GlobalScope.launch(Dispatchers.Main) {
                                        delay(1000)
                                        updateCheck()
                                    }
                                }
                            }
                        }
                    }
                }
                return@launch
            }
            // Only a non-empty response overwrites the saved copy.
            if (jsonString != "") {
                saveText("0000.json", jsonString)
            }
            try {
                val resStartUpCheck: ResStartupCheck = nonstrictJson().decodeFromString(jsonString)
                val returnCode = resStartUpCheck.status.return_code
                // A non-zero return_code ends the check with no dialog and without storing a next
                // check time.
                if (returnCode != 0) { return@launch }
                val updateRequiredFlg = resStartUpCheck.application_info.update_required_flg
                val messageTitle = resStartUpCheck.application_info.message_title
                val messageText = resStartUpCheck.application_info.message_text
                // Optional update: both buttons store the next check time, and いますぐ also opens the
                // store page and closes the activity. Necessary update: the only button opens the
                // store and closes the activity, and no next check time is stored. Any other flag
                // just stores the next check time.
                if (updateRequiredFlg == UpdateNecessity.OPTIONAL_UPDATE.updateFlg){
                    val builder = AlertDialog.Builder(this@MainActivity)
                        .setTitle(messageTitle).setMessage(messageText)
                        .setPositiveButton("いますぐ") { _, _ ->
                            saveNextUpdateCheckTime()
                            openBrowser("market://details?id=jp.fennelio.park", this@MainActivity)
                            finish()
                        }.setNegativeButton("後で") { _, _ -> saveNextUpdateCheckTime() }
                    mHandler.post {
                        builder.show()
                    }
                } else if (updateRequiredFlg == UpdateNecessity.NECESSARY_UPDATE.updateFlg) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                        .setTitle(messageTitle).setMessage(messageText)
                        .setPositiveButton("アップデート") { _, _ ->
                            openBrowser("market://details?id=jp.fennelio.park", this@MainActivity)
                            finish()
                        }
                    mHandler.post {
                        builder.show()
                    }
                } else { saveNextUpdateCheckTime() }
            } catch (e: Exception){
                mHandler.post {
                    showAlertWithCloseButton(this@MainActivity,
                        "ネットワークエラー", "ネットワークエラーが発生しました", "再接続") {
                        GlobalScope.launch(Dispatchers.Main) { delay(1000); updateCheck() }
                    }
                }
            }
        }
    }
    /**
     * Only SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED count as
     * unavailable, and for those the Play services resolution dialog is shown. Any other status,
     * including other errors, returns true.
     */
    private fun isGooglePlayServiceAvailable() : Boolean {
        var isAvailable = true
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status: Int = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS && (status == ConnectionResult.SERVICE_MISSING
            || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || status == ConnectionResult.SERVICE_DISABLED)
        ) {
            // エラー解消のダイアログを表示
            googleApiAvailability.showErrorDialogFragment(this, status, REQUEST_CODE_GOOGLE_PLAY_SERVICE_DIALOG)
            isAvailable = false
        }
        return  isAvailable
    }
    /**
     * Registered as a property initializer, which the Activity Result API needs to happen before
     * the activity starts. The result is ignored.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
            && !shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)
        ) {
            // Reached only on API 33 or later, when the permission is missing and no rationale is
            // due. When a rationale is due, nothing is requested.
            requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    /**
     * Builds the request body {"owner_id": "<id>"} by string concatenation. Answers true when the
     * search finds at least one clinic.
     */
    private suspend fun isClinicPresent(ownerId: String): Boolean {
        val param = "{\"owner_id\": \"" + ownerId + "\"}"
        val resultString = searchClinic(param)
        val result = nonstrictJson().decodeFromString<ResSearchClinic>(resultString)
        if (result.count > 0) {
            return true
        }
        return false
    }
    private suspend fun getMemberClinics(): ResMemberIClinicBusinesses {
        val resultString = getMemberIclinicBusinesses()
        // A null response throws at the !!, and decode errors also propagate to the caller.
        return nonstrictJson().decodeFromString<ResMemberIClinicBusinesses>(resultString!!)
    }
    /**
     * Handles an app link in intent.data. No data means nothing happens. A link without owner_id
     * is logged as a failure and left to transitViewJob. Otherwise success is logged and the
     * tab-choosing job is cancelled. A clinic the member already has opens on page 0, at its
     * business top when it has exactly one business and otherwise at its clinic top. A clinic that
     * exists but is not registered opens its registration page on page 2. Any other case shows an
     * alert and runs transitViewJob again.
     */
    private fun handleAppLinks(intent: Intent, transitViewCoroutine: Job) {
        val data = intent.data ?: return
        val ownerId = data.getQueryParameter("owner_id")
        val firebaseAction = FirebaseAction()
        val bundle: Bundle = Bundle()
        // ディープリンクのURLをバンドルに保存
        bundle.putString("deeplink_url", data.toString())
        if (ownerId.isNullOrEmpty()) {
            // ディープリンクでのアプリ起動失敗をロギング
            firebaseAction.sendLogEvent("deeplink_open_failure", bundle)
            return
        }
        // ディープリンクでのアプリ起動成功をロギング
        firebaseAction.sendLogEvent("deeplink_open_success", bundle)
        transitViewCoroutine.cancel()
        GlobalScope.launch(Dispatchers.Main) {
            // Nothing happens unless the page showing now is a BrowserFragment. Failures from the
            // two network calls below are not caught here.
            var fragment = (getCurrentFragment() as? BrowserFragment) ?: return@launch
            val action = BrowserAction(mainApplication.mainActivity)
            val res = getMemberClinics()
            val entry = res.member.clinics.find { it.owner_id == ownerId }
            if (entry != null) {
                changeCurrentTabToClinicEntrance()
                fragment = getCurrentFragment() as BrowserFragment
                fragment.startFile =
                    if (entry.businesses.size == 1) action.getBusinessTopUrl(
                        ownerId,
                        entry.businesses.first().business_no.toString()
                    ) else action.getClinicTopUrl(ownerId)

            } else if (isClinicPresent(ownerId)) {
                changeCurrentTabToClinicSearch()
                fragment = getCurrentFragment() as BrowserFragment
                fragment.startFile = action.getIClinicRegisterUrl(ownerId)
            } else {
                showAlertWithCloseButton(
                    fragment.requireContext(),
                    "エラー",
                    "リンク先が見つからないので通常起動します。",
                    "OK"
                )
                // In this branch fragment is still the page that was current, so lines below
                // reload it at its existing startFile with history cleared.
                transitViewJob()
            }
            action.loadStartPage(fragment)
            fragment.doClearHistory = true
        }
    }
    /**
     * Builds one BrowserFragment per position, gives it the shared scroll listener and its tab's
     * start page, and records it in fragmentMap. Positions run 0 to 3, as getItemCount returns 4.
     * If the pager recreates a page, the new fragment replaces the old map entry.
     */
    private inner class ViewStateAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun createFragment(position: Int): Fragment {
            val action = BrowserAction(mainApplication.mainActivity)
            val browserFragment = BrowserFragment()
            browserFragment.setOnScrollStateListener(onWebViewScrollStateListener)

            when(position) {
                0 ->{
                    browserFragment.startFile = action.getIclinicUrl()
                    fragmentMap[0] = browserFragment
                }
                1 -> {
                    browserFragment.startFile = action.getBookingListUrl()
                    fragmentMap[1] = browserFragment
                }
                2 -> {
                    browserFragment.startFile = action.getClinicSearchUrl()
                    fragmentMap[2] = browserFragment
                }
                3 -> {
                    browserFragment.startFile = action.getNoticeCategoryListUrl()
                    fragmentMap[3] = browserFragment
                }
            }
            return browserFragment
        }
        override fun getItemCount(): Int {
            return 4
        }
    }
}
