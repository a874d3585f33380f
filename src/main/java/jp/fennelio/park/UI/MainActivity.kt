package jp.fennelio.park.UI

import jp.fennelio.park.MainApplication

/**
 * Shared mutable state for this package; it starts as a directly constructed MainApplication.
 */
var mainApplication: MainApplication = MainApplication()

const val REQUEST_CODE_GOOGLE_PLAY_SERVICE_DIALOG = 100
const val EXTRA_START_FILE = "EXTRA_START_FILE"
const val EXTRA_IS_LEGACY_HTML = "EXTRA_IS_LEGACY_HTML"

var tabId = 0
