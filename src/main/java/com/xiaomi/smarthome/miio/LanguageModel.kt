package com.xiaomi.smarthome.miio

import java.util.Locale

//语言配置项
class LanguageModel(var locale: Locale?, var languageSettingId: Int, var languageNameId: Int, var assetPath: String)
