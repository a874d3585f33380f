package jp.fennelio.park.Common

import com.google.gson.reflect.TypeToken

// updateMemberで使用するTypeToken(Map<String, String>)
internal class UpdateMemberTypeToken : TypeToken<Map<String, String>>()
