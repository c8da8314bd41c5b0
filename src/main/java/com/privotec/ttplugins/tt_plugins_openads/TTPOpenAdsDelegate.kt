/*
 * Six callbacks without default bodies, so each delegate implements all of them; only onClosed and
 * closeLoadingScreen pass data.
 */
package com.privotec.ttplugins.tt_plugins_openads

import org.json.JSONObject

/**
 * Callbacks of the app-open ad service, one delegate for the platform and one internal.
 */
interface TTPOpenAdsDelegate {

    fun onShown()

    fun onShowFailed()

    fun onClosed(ilrdData: JSONObject?)

    fun onLoaded()

    fun showLoadingScreen()

    fun closeLoadingScreen(result: Boolean)
}
