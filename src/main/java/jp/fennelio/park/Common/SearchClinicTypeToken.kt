package jp.fennelio.park.Common

import com.google.gson.reflect.TypeToken

// searchClinicで使用するTypeToken(Map<String, String>)
internal class SearchClinicTypeToken : TypeToken<Map<String, String>>()
