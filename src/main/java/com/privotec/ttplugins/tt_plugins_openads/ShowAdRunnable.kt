/*
 * Hops to the UI thread; if the owner still holds an ad there, the owner's full-screen callback is
 * attached first so that show's events reach it.
 */
package com.privotec.ttplugins.tt_plugins_openads

/**
 * Shows the owner's cached ad on the activity's UI thread.
 */
internal class ShowAdRunnable(private val owner: TTPOpenAdsImpl) : Runnable {

    override fun run() {
        val activity = owner.mAppInfo.activity
        activity.runOnUiThread {
            owner.mAppOpenAd?.let { ad ->
                ad.fullScreenContentCallback = owner.getFullScreenContentCallback()
                ad.show(activity)
            }
        }
    }
}
