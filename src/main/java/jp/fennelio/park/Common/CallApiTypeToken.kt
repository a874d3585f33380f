package jp.fennelio.park.Common

import com.google.gson.reflect.TypeToken

// callApiで使用するTypeToken(Map<String, Any>)
internal class CallApiTypeToken : TypeToken<Map<String, Any>>()
