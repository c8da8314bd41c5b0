/*
 * Receives the result of an app open ad load and writes it into the owning TTPOpenAdsImpl, which
 * holds all of the state. On success it stores the ad, its load time and its mediation network,
 * marks the ad Cached, and shows it if the foreground wait is still open. On failure it marks the
 * ad NotCached, ends any loading screen, and, while in foreground, schedules a caching retry.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask

internal class AppOpenLoadCallback(private val owner: TTPOpenAdsImpl) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAppOpenAdLoaded(ad: AppOpenAd) {
        // Called when an app open ad has loaded.
        owner.mAppOpenAd = ad
        // Epoch milliseconds. The owner's isAdAvailable stops accepting the ad four hours after
        // this value.
        owner.loadTime = Date().time
        owner.mAdNetwork = TTPUtils.convertAdMobMedName(ad.responseInfo?.mediationAdapterClassName)
        Log.d(owner.TAG, ": onAppOpenAdLoaded:adNetwork=${owner.mAdNetwork}")
        TTPBreadCrumbs.writeBreadCrumb(
            owner.TAG + ":onAppOpenAdLoaded:adNetwork=" + owner.mAdNetwork
        );

        synchronized(this) {
            owner.mStatus = CachingAdStatus.Cached
        }


        owner.sendAdReadyEvent(true)

        if(!owner.isShowingAd && !owner.mTimeOutPassed) {
            owner.showAdIfAvailable()
        }
    }

    override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
        // Called when an app open ad has failed to load.
        Log.d(owner.TAG, "onAppOpenAdFailedToLoad: " + loadAdError.cause)
        TTPBreadCrumbs.writeBreadCrumb(
            owner.TAG + ":onAdFailedToLoad:onAppOpenAdFailedToLoad=" + owner.mAdNetwork + " error=" + loadAdError.cause
        );

        synchronized(this) {
            owner.mStatus = CachingAdStatus.NotCached
        }
        owner.sendAdReadyEvent(false)
        owner.stopShowingLoadingScreen()

        // In background no retry is queued. Later triggers, such as onStart through
        // showAdIfAvailable or a connectivity broadcast, reach handleCaching again.
        if (!owner.mApplicationInBG) {
            owner.mTimer?.cancel()
            owner.mTimer = null

            // Cancelling first means a repeated failure replaces the pending retry instead of
            // adding one. The retry fires after 30 seconds on the timer's own thread.
            owner.mTimer = Timer()
            owner.mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    owner.handleCaching()
                }
            }, OPENADS_CACHING_DELAY)
        }
    }



}
