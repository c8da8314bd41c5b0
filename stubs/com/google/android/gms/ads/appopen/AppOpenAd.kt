/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served): an app-open ad. A well-formed
 * AdMob ad unit id loads a placeholder ad after a short wait on the main looper; any other id fails.
 * Showing opens a plain full-screen placeholder with a Close button.
 */
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import java.util.UUID

/**
 * The request field is an addition that the SDK's AppOpenAd lacks; tests read it.
 */
class AppOpenAd private constructor(val responseInfo: ResponseInfo, internal val request: AdRequest) {

    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var mShown = false

    fun show(activity: Activity) {
        val callback = fullScreenContentCallback
        if (mShown) {
            callback?.onAdFailedToShowFullScreenContent(AdError(3, "The ad has already been shown.", DOMAIN))
            return
        }
        mShown = true
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.rgb(21, 101, 192))
        val label = TextView(activity)
        label.text = "Ad"
        label.textSize = 48f
        label.setTextColor(Color.WHITE)
        layout.addView(label)
        val close = Button(activity)
        close.text = "Close"
        close.setOnClickListener { dialog.dismiss() }
        layout.addView(close)
        dialog.setContentView(layout)
        dialog.setOnDismissListener { callback?.onAdDismissedFullScreenContent() }
        dialog.show()
        // Reports shown synchronously after the dialog opens and never reports an impression,
        // unlike the SDK.
        callback?.onAdShowedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        abstract fun onAppOpenAdLoaded(ad: AppOpenAd)
        abstract fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError)
    }

    companion object {
        private const val DOMAIN = "com.google.android.gms.ads"
        private const val LOAD_TIME_MS = 500L
        private val AD_UNIT_ID = Regex("ca-app-pub-\\d+/\\d+")

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            // Answers after a fixed 500 ms on the main looper without any network request; only
            // the id's format decides success or failure.
            Handler(Looper.getMainLooper()).postDelayed({
                if (AD_UNIT_ID.matches(adUnitId)) {
                    val info = ResponseInfo(UUID.randomUUID().toString(), AdMobAdapter::class.java.name)
                    callback.onAppOpenAdLoaded(AppOpenAd(info, request))
                } else {
                    val cause = AdError(1, "Invalid ad unit id: '$adUnitId'", DOMAIN)
                    callback.onAppOpenAdFailedToLoad(LoadAdError(1, "Request Error: invalid ad unit id", DOMAIN, cause))
                }
            }, LOAD_TIME_MS)
        }
    }
}
