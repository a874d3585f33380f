/*
 * Builds URL query strings from maps and runs JavaScript in a WebView without a result callback.
 */
package jp.fennelio.park.Common

import android.webkit.WebView

import java.net.URLEncoder

/**
 * Only non-empty String values are URL-encoded; keys are not. For example, a="x y", b=3, c="null"
 * gives "?a=x+y&b=3". A null value gives "key=null", and a null or empty map gives "".
 */
fun queryStringFromMap(srcMap: Map<String, Any?>?): String {
    if (!srcMap.isNullOrEmpty()) {
        var result = ""
        var split = "?"
        val columnKeys = srcMap.keys
        for (columnKey in columnKeys) {
            val strVal = srcMap[columnKey]
            if (strVal == "null" || strVal == "NULL") continue
            result += split
            if(strVal is String && strVal != "") {
                val encodedVal = URLEncoder.encode(strVal, "UTF-8")
                result += "$columnKey=$encodedVal"
            } else {
                result += "$columnKey=$strVal"
            }
            split = "&"
        }
        return result
    }
    return ""
}

fun evaluateJavascript(webView: WebView, script: String) {
    webView.evaluateJavascript(script, null)
}
