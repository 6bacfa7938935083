package ru.telrovio.app

import android.webkit.JavascriptInterface

/**
 * The page's "AndroidNotify" bridge. Its scripts call it on a background thread, so the screen is
 * opened on the UI thread.
 */
class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun openPrintPreview(url: String) {
        activity.runOnUiThread { activity.openPrintPreview(url) }
    }

    @JavascriptInterface
    fun onBellOpened() {
        activity.onBellOpened()
    }
}
