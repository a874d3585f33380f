/*
 * Serves as the native side of a WebView page: handlers take a fragment, a WebView or the query
 * parameters of a request Uri, and answer either by changing native views or by running JavaScript
 * in the page through evaluateJavascript. Page loading goes through loadStartPage, which first
 * rebuilds the ad and spacer views around the WebView with setContent and then resolves the start
 * file to a bundled asset or a remote URL. The fragment holds the state these methods share, such
 * as the ad views, the reload bar, the pending phone Uri and the location wait flag. The URL
 * builders at the end produce start files that carry member and device identifiers in their query
 * strings.
 */
package jp.fennelio.park.Action

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity

import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import jp.fennelio.park.Common.REVIEW_DIALOG_INTERVAL_LONG
import jp.fennelio.park.Common.REVIEW_DIALOG_INTERVAL_SHORT
import jp.fennelio.park.Common.convertDpToPixel
import jp.fennelio.park.Common.evaluateJavascript
import jp.fennelio.park.Common.gsonDoubleToInt
import jp.fennelio.park.Common.isClinicCurrentTab
import jp.fennelio.park.Common.isLogin
import jp.fennelio.park.Common.lastBrowseTime
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.loadText
import jp.fennelio.park.Common.memberId
import jp.fennelio.park.Common.openBrowser
import jp.fennelio.park.Common.reset
import jp.fennelio.park.Common.saveMemberId
import jp.fennelio.park.Common.saveText
import jp.fennelio.park.Common.saveUUID
import jp.fennelio.park.Common.showAlertWithCloseButton
import jp.fennelio.park.Common.startupCheck
import jp.fennelio.park.Common.userAgent
import jp.fennelio.park.Common.version
import jp.fennelio.park.firebaseAnalytics
import jp.fennelio.park.R
import jp.fennelio.park.UI.BaseActivity
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.LaunchActivity
import jp.fennelio.park.UI.MainActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds an optional MainActivity that is passed to each AdAction created here; resigned clears it,
 * so the instance no longer refers to the activity after withdrawal.
 */
class BrowserAction(private var mainActivity: MainActivity?) {
    /**
     * Rebuilds the optional views around the WebView in linearLayout. Views added by an earlier
     * call are removed first, so calling it again does not stack duplicates, and the early return
     * below leaves the layout with none of them.
     */
    fun setContent(browserFragment: BrowserFragment) {
        if(browserFragment.reloadBarSpaceView != null){
            browserFragment.binding.linearLayout.removeView(browserFragment.reloadBarSpaceView)
            browserFragment.reloadBarSpaceView = null
        }

        if(browserFragment.adMobTopView != null){
            browserFragment.binding.linearLayout.removeView(browserFragment.adMobTopView)
            browserFragment.adMobTopView = null
        }

        if(browserFragment.adMobBottomView != null){
            browserFragment.binding.linearLayout.removeView(browserFragment.adMobBottomView)
            browserFragment.adMobBottomView = null
        }

        if(browserFragment.adSpace != null){
            browserFragment.binding.linearLayout.removeView(browserFragment.adSpace)
            browserFragment.adSpace = null
        }

        val adAction = AdAction(mainActivity)
        // startFile must be non-null here; loadStartPage checks this before calling, and a null
        // value makes the !! throw.
        val contentAdInfo = adAction.getContentAdInfo(browserFragment.startFile!!)

        // Continues only for the booking list page or when at least one ad entry exists for this
        // file; otherwise the views removed above stay removed.
        if(!(browserFragment.startFile!!.contains("bookingList.html") || (contentAdInfo != null && contentAdInfo.count() > 0))){
            return
        }

        // Insertion index into linearLayout, advanced after each view added. Example: a booking
        // list with top and bottom ads puts the spacer at 0 and the top ad at 1, skips index 2,
        // then puts the bottom ad at 3 and adSpace at 4. With only a bottom ad, the ad goes to 1
        // and adSpace to 2.
        var childIndex = 0

        if(browserFragment.startFile!!.contains("bookingList.html")){
            // A blank 50dp view that reserves space at the top of the booking list; hideReloadBar
            // and addContent toggle its visibility.
            val reloadBarSpaceView = TextView(browserFragment.context)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpToPixel(browserFragment.requireContext(), 50))

            reloadBarSpaceView.layoutParams = layoutParams
            browserFragment.binding.linearLayout.addView(reloadBarSpaceView, 0)
            browserFragment.reloadBarSpaceView = reloadBarSpaceView

            childIndex++
        }

        // A 5dp margin applied above and below each ad view.
        val adHeight = convertDpToPixel(browserFragment.requireContext(), 5)

        // Only the first entry with each position string is used; later entries with the same
        // position are ignored.
        val topAdInfo = contentAdInfo?.firstOrNull { it.ad_position == "admob_android_top" }
        if(topAdInfo != null){
            val adMobView = adAction.createAdMobView(browserFragment.requireContext(),topAdInfo.ad_position ,topAdInfo.ad_unit_id)
            adMobView.setBackgroundColor(Color.TRANSPARENT)

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpToPixel(browserFragment.requireContext(), 110))

            layoutParams.gravity = Gravity.CENTER_VERTICAL
            layoutParams.setMargins(0, adHeight, 0, adHeight)

            adMobView.layoutParams = layoutParams
            browserFragment.binding.linearLayout.addView(adMobView, childIndex)
            browserFragment.adMobTopView = adMobView

            childIndex++
        }

        // Skip the child already placed at this index
        childIndex++

        val bottomAdInfo = contentAdInfo?.firstOrNull { it.ad_position == "admob_android_bottom" }
        if(bottomAdInfo != null){
            val adMobView = adAction.createAdMobView(browserFragment.requireContext(),bottomAdInfo.ad_position ,bottomAdInfo.ad_unit_id)

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpToPixel(browserFragment.requireContext(), 260))

            layoutParams.gravity = Gravity.CENTER_VERTICAL
            layoutParams.setMargins(0, adHeight, 0, adHeight)

            adMobView.layoutParams = layoutParams
            browserFragment.binding.linearLayout.addView(adMobView, childIndex)
            browserFragment.adMobBottomView = adMobView

            childIndex++
        }

        // Once this point is reached, a blank 50dp view is always appended after the ads, and the
        // same view is also stored as adSpaceView.
        browserFragment.adSpace = TextView(browserFragment.context)
        browserFragment.adSpace!!.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            convertDpToPixel(browserFragment.requireContext(), 50))
        browserFragment.binding.linearLayout.addView(browserFragment.adSpace, childIndex)
        browserFragment.adSpaceView = browserFragment.adSpace
    }

    /**
     * Does nothing when startFile is null. The banner is hidden and setContent runs before the
     * load, so the surrounding views match the new page.
     */
    fun loadStartPage(browserFragment: BrowserFragment) {
        if (browserFragment.startFile != null) {

            AdAction(mainActivity).hideBannerAd()

            setContent(browserFragment)

            var url = ""
            if (browserFragment.startFile!!.indexOf("://") == -1) {
                if(browserFragment.isLegacyHtml){
                    url = "file:///android_asset/Content/" + browserFragment.startFile
                }else{
                    url = "file:///android_asset/Content_react/" + browserFragment.startFile
                }
                Log.d("*****load_url:", url)
                browserFragment.binding.webView.loadUrl(url)
            } else {
                browserFragment.binding.webView.loadUrl(browserFragment.startFile!!)
            }

            // A legacy page whose start file does not contain "http" starts hidden; nothing in
            // this method makes it visible again.
            if (!browserFragment.startFile!!.contains("http") && browserFragment.isLegacyHtml) {
                browserFragment.binding.webView.visibility = View.INVISIBLE
            }

            // The screen is reported to analytics using the raw start file, including any query
            // string.
            FirebaseAction().setFirebaseScreen(browserFragment.startFile, browserFragment.activity, firebaseAnalytics)
        }
    }

    /**
     * Fetches startup data in a coroutine, stores the member id taken from it and then opens
     * MainActivity. The coroutine runs on GlobalScope with the default dispatcher, so it is tied
     * to no lifecycle and runs off the main thread.
     */
    fun close(activity: FragmentActivity?, fragment: BrowserFragment) {
        GlobalScope.launch {
            try {
                val checkResult = startupCheck()

                val checkMap = gsonDoubleToInt.fromJson<Map<String, Any>>(checkResult, object :
                    TypeToken<Map<String, Any>>() {}.type)
                // Expects a "member" object with a numeric member_id. The value is stored as text,
                // so 12345 becomes "12345". A missing member_id makes the !! throw, and neither
                // catch block handles that.
                val member =checkMap["member"] as Map<String, Long>
                val memberId = member["member_id"]!!

                saveMemberId(memberId.toInt().toString())

                fragment.startActivity(Intent(activity,MainActivity::class.java))
            }
            catch (e: JsonSyntaxException) {
                // A malformed response is only logged: no activity starts and no message is shown.
                Log.d("JSON Parse Error", e.message.toString())
            }
            catch (e: FuelError) {
                // The dialog is posted to the fragment's handler instead of being built on the
                // coroutine thread. An unknown host shows a fixed message asking the user to check
                // the connection; any other error shows its own message, or an empty one when that
                // message is null.
                fragment.mHandler.post{

                    val errorMess = if(e.exception is UnknownHostException){
                        "ネットワーク接続を確認してください"
                    }else{
                        e.message ?: ""
                    }

                    showAlertWithCloseButton(
                        fragment.requireContext(),
                        "ネットワークエラー",
                        errorMess,
                        "閉じる"
                    )
                }
            }
        }
    }

    /**
     * Moves num entries back in the WebView history, so num 2 goes back two pages; when fewer
     * entries exist, nothing happens.
     */
    fun pop(webView: WebView, num: Int = 1) {
        if (webView.canGoBackOrForward(-num)) {
            webView.goBackOrForward(-num)
        }
    }

    fun isLogin(uri: Uri, webView: WebView) {
        // The unqualified isLogin() here resolves to the imported no-argument function, not to
        // this two-argument method. With callback=onLogin, the page receives onLogin(1) when
        // logged in and onLogin(0) otherwise; without a callback parameter, nothing runs.
        uri.getQueryParameter("callback")?.let { callback ->
            evaluateJavascript(webView,"${callback}(${if (isLogin()) 1 else 0})")
        }
    }

    fun getNotificationPermission(context: Context, webView: WebView) {
        val notificationManager = NotificationManagerCompat.from(context)
        // The page is told only when notifications are disabled; when they are enabled, no
        // JavaScript runs.
        if (!notificationManager.areNotificationsEnabled()) {
            evaluateJavascript(webView,"onGetNotificationPermission()")
        }
    }

    /**
     * Opens the system notification settings for this app; the extras differ by SDK level, and
     * from API 26 the package name goes under EXTRA_APP_PACKAGE.
     */
    fun openNativeSettings(context: Context) {
        val intent = Intent()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For Android 8.0 (API 26) and above
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        else {
            // For Android versions below Android 8.0
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }

        context.startActivity(intent)
    }

    /**
     * Sets the WebView height to the value the page reports, in dp; for example, height=300
     * becomes convertDpToPixel(300) pixels. A value that is not an integer makes toInt throw
     * NumberFormatException, which is not caught here.
     */
    fun adjustHeight(uri: Uri, browserFragment: BrowserFragment){
        uri.getQueryParameter("height")?.let { heightString ->
            val height = heightString.toInt()

            // The new layout params must match the parent's type. For a parent that is neither a
            // FrameLayout nor a LinearLayout the height is left unchanged, but the scroll below
            // still resets.
            if (browserFragment.binding.webView.parent is FrameLayout) {
                browserFragment.binding.webView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    convertDpToPixel(browserFragment.requireContext(), height)
                )
            } else if(browserFragment.binding.webView.parent is LinearLayout){
                browserFragment.binding.webView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    convertDpToPixel(browserFragment.requireContext(), height)
                )
            }

            // Returns the scroll view to the top after the resize.
            browserFragment.binding.contentScrollView.fullScroll(ScrollView.FOCUS_UP)
        }
    }

    fun setCurrentInfoTab(webView: WebView){
        // When the clinic tab is not the current one, both page functions are called so the page
        // selects its second tab.
        if(!isClinicCurrentTab) {
            evaluateJavascript(webView,"changeTab('2');")
            evaluateJavascript(webView,"bindData.selectTab2();")
        }
    }

    fun getCurrentTabIndex(activity: FragmentActivity?, webView: WebView) {
        // Only a MainActivity can report its tab index; any other activity, or null, leaves the
        // page uncalled.
        if (activity is MainActivity) {
            evaluateJavascript(webView,"setCurrentTabIndex(${activity.getCurrentTabIndex()})")
        }
    }

    fun changeCurrentTabToBooking(activity: FragmentActivity?) {
        if (activity is MainActivity) {
            activity.changeCurrentTabToBooking()
        }
    }

    /**
     * Shows a native dialog built from query parameters. title, message and cancel are required,
     * and if any is missing nothing is shown; accept and callback are optional.
     */
    fun showAlert(uri: Uri, activity: FragmentActivity?, webView: WebView) {
        val title = uri.getQueryParameter("title")
        val message = uri.getQueryParameter("message")
        val cancel = uri.getQueryParameter("cancel")

        if(title == null || message == null || cancel == null){
            return
        }

        val accept = uri.getQueryParameter("accept")
        val callback = uri.getQueryParameter("callback")

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
             .setMessage(message)

        if(accept != null){
            // With an accept button, "halt" only needs to be present for the activity to finish.
            // The callback then gets the raw "p" value, so callback=f&p=3 runs f(3), or f(1) when
            // p is absent. In this case the cancel button does nothing.
            builder.setPositiveButton(accept) { _, _ ->

                if(uri.queryParameterNames.contains("halt")){
                    activity!!.finish()
                }

                if(callback != null && callback != "" ){
                    if(uri.queryParameterNames.contains("p")){
                        val num = uri.getQueryParameter("p")
                        evaluateJavascript(webView,"${callback}(${num})")
                    }
                    else{
                        evaluateJavascript(webView,"${callback}(1)")
                    }
                }

            }.setNegativeButton(cancel){_, _->
            }
        }else{
            // Without accept, the single cancel button calls the callback with no arguments; an
            // empty or missing callback is skipped.
            builder.setNegativeButton(cancel) { _, _ ->
                if(callback != null && callback != "" ){
                    evaluateJavascript(webView,"${callback}()")
                }
            }
        }

        builder.show()
    }

    /**
     * Replaces any existing reload bar with a newly inflated one pinned to the top of viewPager
     * and titled with the current time. A null startFile shows nothing.
     */
    fun showReloadBar(startFile: String?, browserFragment: BrowserFragment) {

        if(startFile == null){
            return
        }

        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an index
        // into the seven-entry array.
        val week = arrayOf("日", "月", "火", "水", "木", "金", "土")[dayOfWeek - 1]
        val timestamp = SimpleDateFormat("M月d日（$week）HH:mm", Locale.getDefault()).format(Date())+"の状況"

        if (browserFragment.reloadBar != null) {
            // Removing the old bar first keeps repeated calls from stacking bars in viewPager.
            browserFragment.binding.viewPager.removeView(browserFragment.reloadBar)
        }

        // Inflated with contentScrollView as the layout parent but not attached to it; the bar is
        // added to viewPager below with FrameLayout params.
        browserFragment.reloadBar = browserFragment.layoutInflater.inflate(R.layout.layout_reload_bar, browserFragment.binding.contentScrollView, false)
        browserFragment.reloadBar!!.apply {

            findViewById<TextView>(R.id.reloadbar_title).apply {
                text = timestamp

                // The title and the reload button both trigger resume_reload in the page.
                setOnClickListener {
                    resumeReload(browserFragment.binding.webView)
                }
            }

            findViewById<ImageView>(R.id.reload_button).setOnClickListener {
                resumeReload(browserFragment.binding.webView)
            }

            setBackgroundColor(Color.WHITE)

            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.TOP
            browserFragment.binding.viewPager.addView(browserFragment.reloadBar, layoutParams)
            visibility = View.VISIBLE
        }
    }

    fun hideReloadBar(browserFragment: BrowserFragment) {
        // Hides the bar and the booking spacer only when a bar has been created; addContent makes
        // the spacer visible again but not the bar.
        if(browserFragment.reloadBar != null) {
            browserFragment.reloadBar?.visibility = View.GONE
            browserFragment.reloadBarSpaceView?.visibility = View.GONE
        }
    }

    fun resumeReload(webView: WebView) {
        evaluateJavascript(webView,"resume_reload();")
    }

    /**
     * Calls the number in uri directly when CALL_PHONE is granted and asks for the permission
     * otherwise. Before API 23 the permission counts as granted.
     */
    fun requestPhoneCall(uri: Uri, fragment: BrowserFragment) {

        // Stored on the fragment first: the granted branch reads it back from there, and it stays
        // set while a permission request is pending.
        fragment.phoneCallUri = uri

        // Check permission before calling
        val permissionCheck = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fragment.requireActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)
        else
            PackageManager.PERMISSION_GRANTED

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted. Continue as usual.
            fragment.startActivity(Intent(Intent.ACTION_CALL, fragment.phoneCallUri))
        }
        else {
            // When no rationale is needed, the request is launched at once; otherwise an
            // explanation dialog is shown and the request is launched from its OK action.
            if(!fragment.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)){
                // Request the permission
                fragment.phoneCallPermissionRequest.launch(Manifest.permission.CALL_PHONE)
            }
            else {
                // Denied before: explain why, then request it again
                showAlertWithCloseButton(fragment.requireActivity(), "電話の発信", "電話をかけるには、電話の発信を許可してください。", "OK") {
                    fragment.phoneCallPermissionRequest.launch(Manifest.permission.CALL_PHONE)
                }
            }
        }
    }

    /**
     * After the withdrawal dialog is closed, clears the stored state, keeps or creates a device
     * UUID and restarts at LaunchActivity.
     */
    fun resigned(activity: BaseActivity) {
        showAlertWithCloseButton(activity, "メンバー退会完了", "メンバー退会が完了しました", "OK") {
            reset()
            this.mainActivity = null

            // The member id is cleared but the UUID survives: an existing one is saved again, and
            // an empty one is replaced by a new random UUID.
            saveMemberId("")
            var uuid = getUUID()
            if (uuid == "") {
                uuid = UUID.randomUUID().toString()
                Log.d("UUID", uuid)
            }
            saveUUID(uuid)

            val intent = Intent(activity, LaunchActivity::class.java)
            activity.startActivity(intent)
            // Finishing the activity after starting LaunchActivity removes it from the back stack.
            activity.finish()
        }
    }

    /**
     * Sends the last known position to the page as getLocation(lat, lng), or calls getLocation()
     * with no arguments when location cannot be used.
     */
    fun getLocation(locationManager: LocationManager?, callerFragment: BrowserFragment){

        if (!callerFragment.isEnableDeviceLocation(false)) {
            evaluateJavascript(callerFragment.binding.webView,"getLocation()")
            return
        }

        // While a permission request is in progress, the method calls itself again every 500 ms,
        // with no retry limit, until the request ends.
        if (callerFragment.isDuringRequestPermission) {
            callerFragment.mHandler.postDelayed({
                getLocation(locationManager,callerFragment)
            }, 500)

            return
        }

        // From API 23, a missing manager, a disabled GPS provider or an ungranted fine location
        // permission makes the page receive getLocation() without coordinates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
            locationManager == null ||
            !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            callerFragment.requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            evaluateJavascript(callerFragment.binding.webView,"getLocation()")
            return
        }

        val gpsLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val networkLocation = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // The last GPS fix is preferred, falling back to the network provider's last fix.
        val lastLocation = gpsLocation ?: networkLocation

        if(lastLocation != null){
            val lat = lastLocation.latitude
            val lng = lastLocation.longitude

            evaluateJavascript(callerFragment.binding.webView,"getLocation($lat, $lng);")
        }else{
            // With no cached fix the page gets no call here; the flag is set on the fragment
            // instead.
            callerFragment.isWait1stLocForKeyword = true
        }
    }

    /**
     * Makes the booking spacer and both ad views visible again; views that setContent did not
     * create are null and are skipped.
     */
    fun addContent(browserFragment: BrowserFragment) {

        browserFragment.reloadBarSpaceView?.visibility = View.VISIBLE
        browserFragment.adMobTopView?.visibility = View.VISIBLE
        browserFragment.adMobBottomView?.visibility = View.VISIBLE
    }

    fun scrollTop(browserFragment: BrowserFragment) {
        browserFragment.binding.contentScrollView.fullScroll(ScrollView.FOCUS_UP)
    }

    /**
     * Shows the review request unless the saved next-display time is still in the future. The time
     * is stored as epoch milliseconds in text, and an empty value means no time was saved, so the
     * dialog shows.
     */
    fun showReviewPromotion(context: Context?, activity: FragmentActivity?) {
        val dateString = loadText("next_review_dialog_display_date")
        val currentDate = Date()

        if (dateString != "") {
            // A saved value that is not a number makes toLong throw.
            val savedDate = Date(dateString.toLong())
            if (savedDate > currentDate) {
                return
            }
        }

        // The calendar is taken when the dialog is shown. The later button moves the next display
        // REVIEW_DIALOG_INTERVAL_SHORT days past that moment, while the rate button uses
        // REVIEW_DIALOG_INTERVAL_LONG and also opens the store page.
        val calendar =
            Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)

        //Alert表示
        AlertDialog.Builder(context)
            .setTitle("アイチケットの評価のお願い")
            .setMessage("いつもご利用いただきありがとうございます。アイチケットの評価にご協力下さい。")
            .setPositiveButton("後で評価する") { _, _ ->
                calendar.add(Calendar.DATE, REVIEW_DIALOG_INTERVAL_SHORT)
                val newDate = calendar.time
                saveText("next_review_dialog_display_date", newDate.time.toString())
            }
            .setNegativeButton("評価する") { _, _ ->
                calendar.add(Calendar.DATE, REVIEW_DIALOG_INTERVAL_LONG)
                val newDate = calendar.time
                saveText("next_review_dialog_display_date", newDate.time.toString())
                openBrowser("market://details?id=jp.fennelio.park", activity!!)
            }.show()
    }

    /**
     * Builds start files. Only the user agent and the app version are URL-encoded; memberId and
     * the UUID are inserted as they are.
     */
    fun getIclinicUrl(): String{
        val params = "?member_id=${memberId}&uuid=${getUUID()}&user_agent=${URLEncoder.encode(userAgent(), "UTF-8")}"
        return "iclinic.html" + params
    }

    fun getClinicTopUrl(ownerId: String? = null): String{
        val params = "?member_id=${memberId}&uuid=${getUUID()}&user_agent=${URLEncoder.encode(userAgent(), "UTF-8")}&owner_id=$ownerId"
        return "clinicTop.html" + params
    }

    fun getBusinessTopUrl(ownerId: String, businessNo: String): String{
        // booking_flg is always true in this URL.
        val params = "?member_id=${memberId}&uuid=${getUUID()}&user_agent=${URLEncoder.encode(userAgent(), "UTF-8")}&owner_id=$ownerId&business_no=$businessNo&booking_flg=true"
        return "business.html" + params
    }

    fun getBookingListUrl(): String{
        val params = "?member_id=${memberId}&uuid=${getUUID()}&user_agent=${URLEncoder.encode(userAgent(), "UTF-8")}"
        return "bookingList.html" + params
    }

    fun getClinicSearchUrl(): String{
        // Carries only the member and UUID parameters, without the user agent.
        val params = "?member_id=${memberId}&uuid=${getUUID()}"
        return "clinicSearch.html" + params
    }

    fun getIClinicRegisterUrl(ownerId: String? = null): String{
        // ownerId goes after "#/" as a fragment path, not as a query parameter.
        val params = "?member_id=${memberId}&uuid=${getUUID()}#/${ownerId}"
        return "iclinicRegister.html" + params
    }

    fun getNoticeCategoryListUrl(): String{
        val params = "?member_id=${memberId}&uuid=${getUUID()}&app_version=${URLEncoder.encode(version(), "UTF-8")}&os=Android"
        // lastBrowseTime is appended as it is, directly after the other parameters, with no
        // separator added here.
        return "noticeCategoryList.html" + params + lastBrowseTime
    }

    fun getNoticeInfoListUrl(categoryCode: String): String{
        val params = "?member_id=${memberId}&uuid=${getUUID()}&app_version=${URLEncoder.encode(version(), "UTF-8")}&os=Android"
        // Returns an absolute https URL, so loadStartPage loads it unchanged instead of mapping it
        // to an asset.
        return "https://ap.example/cloud/iticket_info_categories/${categoryCode}/iticket_infos" + params
    }
}
