/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served): the members the plug-in
 * calls, behaving plainly.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private var mConfiguration = RequestConfiguration.Builder().build()

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val status = InitializationStatus(mapOf(AdMobAdapter::class.java.name to AdapterStatus("Ready", 0)))
        // Only posts a fixed Ready status for the AdMob adapter to the main looper; the SDK's
        // initialize really starts its adapters and reports their states.
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(status) }
    }

    fun getRequestConfiguration(): RequestConfiguration = mConfiguration

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        mConfiguration = configuration
    }
}

class RequestConfiguration private constructor(val tagForChildDirectedTreatment: Int, val tagForUnderAgeOfConsent: Int, val testDeviceIds: List<String>) {

    fun toBuilder(): Builder = Builder()
        .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
        .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
        .setTestDeviceIds(testDeviceIds)

    class Builder {
        private var mChildDirected = TAG_UNSPECIFIED
        private var mUnderAge = TAG_UNSPECIFIED
        private var mTestDeviceIds: List<String> = emptyList()

        fun setTagForChildDirectedTreatment(tag: Int): Builder = apply { mChildDirected = tag }

        fun setTagForUnderAgeOfConsent(tag: Int): Builder = apply { mUnderAge = tag }

        fun setTestDeviceIds(ids: List<String>): Builder = apply { mTestDeviceIds = ArrayList(ids) }

        fun build() = RequestConfiguration(mChildDirected, mUnderAge, mTestDeviceIds)
    }

    companion object {
        private const val TAG_UNSPECIFIED = -1
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1
    }
}

class AdRequest private constructor(private val mNetworkExtras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = mNetworkExtras[adapterClass]

    class Builder {
        private val mNetworkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder = apply { mNetworkExtras[adapterClass] = extras }

        fun build() = AdRequest(HashMap(mNetworkExtras))
    }
}

class ResponseInfo(val responseId: String?, val mediationAdapterClassName: String?)

open class AdError(val code: Int, val message: String, val domain: String, val cause: AdError? = null) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain, cause=$cause)"
}

class LoadAdError(code: Int, message: String, domain: String, cause: AdError?) : AdError(code, message, domain, cause)

class AdValue(val valueMicros: Long, val currencyCode: String)

/**
 * Only three callbacks; the SDK's class also has onAdImpression and onAdClicked, which can't be
 * overridden here.
 */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError?) {}
    open fun onAdDismissedFullScreenContent() {}
}
