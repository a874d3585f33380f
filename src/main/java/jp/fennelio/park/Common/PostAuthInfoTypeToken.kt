package jp.fennelio.park.Common

import com.google.gson.reflect.TypeToken

// postAuthInfoで使用するTypeToken(Map<String, String>)
internal class PostAuthInfoTypeToken : TypeToken<Map<String, String>>()
