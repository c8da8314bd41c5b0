/*
 * Reports the request, then makes a new AppOpenLoadCallback, stores it as the owner's loadCallback
 * and hands that same object to AppOpenAd.load; a null key goes as empty text.
 */
package com.privotec.ttplugins.tt_plugins_openads

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads an app-open ad for the owner's key on the UI thread, with a new load callback.
 */
internal class CacheAdRunnable(private val owner: TTPOpenAdsImpl, private val request: AdRequest) : Runnable {

    override fun run() {
        owner.sendAdRequestEvent()
        val callback = AppOpenLoadCallback(owner)
        owner.loadCallback = callback
        AppOpenAd.load(owner.mAppInfo.activity, owner.mKey.orEmpty(), request, callback)
    }
}
