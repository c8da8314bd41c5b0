/*
 * Manages one app open ad at a time. It picks an ad key from local configuration, persisted
 * storage or remote config, initializes the ads SDK once consent is known, caches an ad, and shows
 * it when the app comes to the foreground. handleCaching gates every load on consent,
 * connectivity, foreground state, remote config and the no-ads purchase. AppOpenLoadCallback
 * reports back by setting mAppOpenAd, loadTime and mStatus. While no ad is ready,
 * showAdIfAvailable shows a loading screen, and a 5-second timer ends the wait by setting
 * mTimeOutPassed. Delegates in mListeners receive show, close and loading-screen events.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.unity.TTPUnityOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAdProviderInitializer
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.BannersNotifier
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "TTPOpenAdsImpl"
/**
 * Milliseconds the loading screen may wait for an ad before stopShowingLoadingScreen ends the
 * wait.
 */
private const val OPENADS_SHOW_DELAY: Long = 5000
/**
 * Milliseconds between a failed load and the next caching attempt. It is internal so that
 * AppOpenLoadCallback can schedule its retry.
 */
internal const val OPENADS_CACHING_DELAY: Long = 30000
private const val OPEN_ADS = "openads"
private const val ADMOB_KEY = "appOpenAdMobKey"
private const val TEST_OPEN_ADS_DEVICES = "testDevices"
private const val AD_TYPE = "APP_OPEN"
private const val NUM_HOURS = 4
private val mRemoteParameters = arrayOf(
        ADMOB_KEY,
        "disableAds"
)
/**
 * Remote config parameter names this service subscribes to in the constructor. onRemoteConfigReady
 * reads both of them.
 */
val mRemoteParametersSet: Set<String> = HashSet(mRemoteParameters.asList())

/**
 * Collaborators come from the service map. TTPAppInfo, TTPAppLifeCycleMgr and TTPConfiguration are
 * cast without null checks, while the other services are nullable and skipped when absent.
 */
class TTPOpenAdsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : TTPService, OpenAds, TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased {

    internal val TAG = TTPOpenAdsImpl::class.java.simpleName
    internal val mAppInfo: TTPAppInfo

    private val mPopupMgr: PopupMgr?
    private val mBannersNotifier: BannersNotifier?
    private val mEcpm: ECPMService?
    private val mLocalStorage : TTPLocalStorage?

    private var mEnabled: Boolean = false
    // Mirrors the no-ads state held by Billing. When true, handleCaching loads nothing and
    // showAdIfAvailable closes at once.
    private var mNoAdsPurchased: Boolean = false
    // True while remote config is enabled but has not yet delivered. It keeps the constructor from
    // calling initAdmob and blocks handleCaching until onRemoteConfigReady clears it.
    private var mWaitForRemote: Boolean = false

    // Set when an ad is dismissed in background, so that the caching attempt waits for the next
    // onResume.
    private var mShouldCacheNewAd: Boolean = false
    // Refreshed on start, on resume and on each connectivity broadcast. handleCaching loads only
    // when this is true, and showAdIfAvailable shows a loading screen only when it is true.
    private var mConnected: Boolean = false

    // Pending retry from a failed load. AppOpenLoadCallback cancels it before creating a new one.
    internal var mTimer: Timer? = null

    //admob ad container
    internal var mAppOpenAd: AppOpenAd? = null
    internal var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    // Epoch milliseconds of the last successful load. It stays 0 until then.
    internal var loadTime: Long = 0
    // Empty or null blocks both caching and showing. A non-blank remote value overwrites it and is
    // persisted under TTPOpenAdsAdmobKey.
    internal var mKey: String? = null

    private var mTestDevices: MutableList<String> = ArrayList()
    // Moves to Caching in cacheAd, then to Cached or NotCached in the load callback, and back to
    // NotCached in dismissAds. While it is Caching, handleCaching refuses a second load.
    internal var mStatus: CachingAdStatus
    internal var mAdNetwork: String? = null
    private val mPrivacySettings: PrivacySettings?
    private val mAnalytics: Analytics?
    private var mListeners: MutableList<TTPOpenAdsDelegate>

    // Set by onPaused and cleared by onStart and onResume. While true, no ad is cached or shown,
    // and a failed load schedules no retry.
    internal var mApplicationInBG = false
    // True from onAdShowedFullScreenContent until dismissAds.
    internal var isShowingAd = false
    // Once true, this foreground session shows neither an ad nor a loading screen. It is set when
    // the loading wait expires, on closeAndNotify, and on dismissal, and it is reset by onStart or
    // by an APP_START resume.
    internal var mTimeOutPassed = false
    // Ensures only one loading-screen timer runs, and makes stopShowingLoadingScreen act once per
    // timer.
    private var timerShowingOpenAdsHasStarted = false

    init {
        Log.d(TAG, "OpenAds starts.")
        mEnabled = true
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        mPopupMgr = serviceMap.getService(PopupMgr::class.java) as PopupMgr?
        mBannersNotifier = serviceMap.getService(BannersNotifier::class.java) as BannersNotifier?
        mEcpm = serviceMap.getService(ECPMService::class.java) as ECPMService?
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java) as TTPLocalStorage?

        (serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr).register(object : AppLifeCycleOptionalListener {
            // Each start reopens the show window by clearing mTimeOutPassed, then tries to show an
            // ad or begin the loading screen.
            override fun onStart() {
                Log.d(TAG, "onStart")
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false
                mTimeOutPassed = false

                if(!isShowingAd){
                    showAdIfAvailable()
                }
            }

            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                Log.d(TAG, "onResume")

                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false

                // Performs the caching that dismissAds deferred while the app was in background.
                if (mShouldCacheNewAd) {
                    mShouldCacheNewAd = false
                    handleCaching()
                }

                // Only an APP_START resume resets the timeout and tries to show. Other resume
                // states leave an earlier timeout in place.
                if (sessionState == TTPSessionMgr.SessionState.APP_START) {
                    mTimeOutPassed = false
                    if(!isShowingAd){
                        showAdIfAvailable()
                    }
                }
            }

            override fun onPaused() {
                Log.d(TAG, "onPaused")
                mApplicationInBG = true
            }
        })

        // Takes the current no-ads state and subscribes to later changes through noAdsPurchased.
        val billing = serviceMap.getService(Billing::class.java) as Billing?
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            mNoAdsPurchased = billing.isNoAdsItemPurchased
        }

        val rc = serviceMap.getService(RemoteConfig::class.java) as RemoteConfig?
        if (rc != null) {
            // Only an enabled remote config makes startup wait. In that case initAdmob runs from
            // onRemoteConfigReady rather than at the end of this constructor.
            if (rc.isEnabled) {
                mWaitForRemote = true
                rc.addListener(this, mRemoteParametersSet)
            }
        }

        // The privacy settings object is also cast to TTIDProvider, so it must implement both
        // interfaces.
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        if (mPrivacySettings != null) {
            (mPrivacySettings as TTIDProvider).registerToTTID(this)
            mPrivacySettings.addConsentFormListener(object : PrivacySettings.ConsentFormListener {
                // A consent form takes over the screen, so any pending loading screen is ended
                // now.
                override fun onConsentFormWillBeShown() {
                    Log.d(TAG, "onConsentFormWillBeShown: ")
                    stopShowingLoadingScreen()
                }
            })
        }
        TTPUtils.loadAdditionalAdaptersIfNeeded(mPrivacySettings, mAppInfo)

        mAnalytics = serviceMap.getService(Analytics::class.java) as Analytics?

        mListeners = ArrayList<TTPOpenAdsDelegate>()
        // Exactly one platform delegate is added: the Unity one when a messenger exists, otherwise
        // the native one.
        val messenger = serviceMap.getService(TTPUnityMessenger::class.java) as TTPUnityMessenger?
        if (messenger != null) {
            mListeners.add(TTPUnityOpenAdsDelegate(messenger))
        } else {
            mListeners.add(TTPNativeOpenAdsDelegate(mAppInfo.activity))
        }

        // This built-in delegate tells the popup manager about the ad and the loading screen. It
        // pauses banners while either is up and resumes them when it goes away.
        mListeners.add(object : TTPOpenAdsDelegate {
            override fun onShown() {
                if (mPopupMgr != null) {
                    mPopupMgr.onShow(TTPsourceType.TTP_OPENADS)
                }
                if (mBannersNotifier != null) {
                    mBannersNotifier.requestBannerAction(BannersNotifier.Action.PAUSE, TTPOpenAdsImpl::class.java.simpleName)
                }
            }

            override fun onShowFailed() {
                if (mPopupMgr != null) {
                    mPopupMgr.onShowFailed(TTPsourceType.TTP_OPENADS)
                }
            }

            override fun onClosed(ilrdData: JSONObject?) {
                if (mBannersNotifier != null) {
                    mBannersNotifier.requestBannerAction(BannersNotifier.Action.RESUME, TTPOpenAdsImpl::class.java.simpleName)
                }
            }

            override fun onLoaded() {

            }

            override fun showLoadingScreen() {

                if (mPopupMgr != null) {
                    mPopupMgr.onShow(TTPsourceType.TTP_LOADING_SCREEN)
                }
                if (mBannersNotifier != null) {
                    mBannersNotifier.requestBannerAction(BannersNotifier.Action.PAUSE, TTPOpenAdsImpl::class.java.simpleName)
                }

            }

            // false comes from the impression path, where the ad replaces the loading screen. In
            // that case banners stay paused until onClosed.
            override fun closeLoadingScreen(result: Boolean) {
                if (result) {
                    if (mPopupMgr != null) {
                        mPopupMgr.onClose(TTPsourceType.TTP_LOADING_SCREEN)
                    }
                    if (mBannersNotifier != null) {
                        mBannersNotifier.requestBannerAction(BannersNotifier.Action.RESUME, TTPOpenAdsImpl::class.java.simpleName)
                    }
                }
            }
        })

        val ttpConfiguration = serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        // optString yields an empty string when the entry is missing, so the storage fallback
        // below also covers an absent key.
        val configuration: JSONObject = ttpConfiguration.getConfiguration("openads")
        mKey = configuration.optString("appOpenAdMobKey")
        if (mKey.isNullOrEmpty()) {
            Log.v(TAG, "initOpenAdsService:key is empty, will try to get it from persistence")
            mKey = mLocalStorage?.getString("TTPOpenAdsAdmobKey")
        }
        Log.v(TAG, "initOpenAdsService:key=" + mKey)
        // Test device IDs are passed to the SDK request configuration in setGlobalConsentFlags.
        // Null entries are skipped.
        val testDevices = globalConfig?.optJSONArray("testDevices")
        testDevices?.let {
            for (i in 0 until testDevices.length()) {
                val deviceId = testDevices.optString(i, null)
                deviceId?.let {
                    mTestDevices.add(deviceId)
                }
            }
        }

        mStatus = CachingAdStatus.NotCached

        // Each connectivity change re-reads network state and tries to cache once the device is
        // online.
        mAppInfo.activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                Log.d(TAG, "onConnectivityChanged:: connected - $mConnected")
                if (mConnected) {
                    handleCaching()
                }
            }

        }, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        // With no remote config pending, the SDK is initialized now. Otherwise onRemoteConfigReady
        // does it.
        if (!mWaitForRemote)
            initAdmob()
    }

    // Ends the loading-screen wait; it is called by the 5-second timer, a failed load, or a
    // consent form. It does nothing unless a timer is running. It marks the session as timed out
    // so that a late load will not show, and it closes the loading screen only if no ad has taken
    // its place.
    fun stopShowingLoadingScreen() {
        Log.d(TAG, "stopShowingLoadingScreen:timerShowingOpenAdsHasStarted=${timerShowingOpenAdsHasStarted}")

        if (!timerShowingOpenAdsHasStarted) {
            return
        }
        timerShowingOpenAdsHasStarted = false
        mTimeOutPassed = true

        if(!isShowingAd) {
            for (delegate in mListeners)
                delegate.closeLoadingScreen(true)
        }
    }

    // Starts the 5-second wait only once, and repeated calls while it runs do nothing. The Timer's
    // own thread, not the UI thread, calls stopShowingLoadingScreen.
    fun startTimerShowingOpenAds() {
        Log.d(TAG, "startTimerShowingOpenAds")

        if (timerShowingOpenAdsHasStarted) {
            return
        }

        timerShowingOpenAdsHasStarted = true
        Timer().schedule(object : TimerTask() {
            override fun run() {
                stopShowingLoadingScreen()
            }
        }, OPENADS_SHOW_DELAY)
    }

    // Returns early while consent is UNKNOWN, and onConsentUpdate calls it again later. Consent
    // flags are set before SDK initialization is handed to TTPAdProviderInitializer.performOnce,
    // whose endCallback makes the first caching attempt.
    private fun initAdmob() {
        if (mPrivacySettings?.consent == ConsentType.UNKNOWN) {
            return
        }
        Log.d(TAG, "initAdmob")
        setGlobalConsentFlags()
        TTPAdProviderInitializer.getInstance().performOnce(object : TTPAdProviderInitializer.Listener {
            override fun initCallback() {
                Log.d(TAG, "initAdmob")
                MobileAds.initialize(mAppInfo.activity, OnInitializationCompleteListener {
                    val adapterStatusMap = it.adapterStatusMap
                    for (adapterClass in adapterStatusMap.keys) {
                        val status = adapterStatusMap[adapterClass]
                        Log.d("OpenAds", String.format("Adapter names: %s, Description: %s, Latency: %d", adapterClass, status!!.description, status.latency))
                    }
                })
            }

            override fun endCallback() {
                handleCaching()
            }
        })
    }

    // Builds the SDK-wide request configuration from privacy settings. Child-directed is set for
    // audience mode CHILDREN or MIXED_CHILDREN, under-age is set for consent UA, and the test
    // device IDs are added. The consent values are then forwarded to TTPForwardConsentOpenAds.
    private fun setGlobalConsentFlags() {
        var tagForChildDirectedTreatment = false
        var tagForUnderAgeOfConsent = false

        val audienceMode = mPrivacySettings?.audienceMode
        if (audienceMode == AudienceMode.CHILDREN || audienceMode == AudienceMode.MIXED_CHILDREN) {
            tagForChildDirectedTreatment = true
        }
        if (mPrivacySettings?.consent == ConsentType.UA) {
            Log.v(TAG, "addExtrasToRequest tag_for_under_age_of_consent - YES")
            tagForUnderAgeOfConsent = true
        }

        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment ${(if (tagForChildDirectedTreatment) "YES" else "NO")}")

        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(if (tagForChildDirectedTreatment) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE).setTagForUnderAgeOfConsent(if (tagForUnderAgeOfConsent) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE else RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE).setTestDeviceIds(mTestDevices).build())

        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment ${(if (!tagForChildDirectedTreatment) "NO" else "YES")}")
        // npa is true when there are no privacy settings, or when consent is neither NE nor PA.
        var npa = (mPrivacySettings == null) || ((mPrivacySettings.consent != ConsentType.NE) && (mPrivacySettings.consent != ConsentType.PA))
        // Without privacy settings these become version "1.0", forwardCons true (null differs from
        // NE) and no CCPA jurisdiction, while npa is true.
        var forwardSeg = mPrivacySettings?.version ?: "1.0"
        var forwardCons = (mPrivacySettings?.consent != ConsentType.NE)
        var isCcpaJX = mPrivacySettings?.isCcpaJurisdiction ?: false
        TTPForwardConsentOpenAds.instance.setConsent(mAppInfo.activity, npa, tagForUnderAgeOfConsent, forwardSeg, forwardCons, mAnalytics, isCcpaJX)
    }

    // Sets a per-request privacy extra. In a CCPA jurisdiction or do-not-sell mode, rdp=1 is added
    // only when do-not-sell is on. Otherwise npa=1 is added unless consent is NE or PA; for
    // example, consent UA outside CCPA gives npa=1. Without privacy settings, no extra is added.
    private fun addExtrasToRequest(): AdRequest {
        val builder = AdRequest.Builder()
        var personalized = true
        var extra = ""
        if (mPrivacySettings != null) {
            if (mPrivacySettings.isCcpaJurisdiction || mPrivacySettings.isCcpaDoNotSellMode) {
                extra = "rdp"
                personalized = !(mPrivacySettings.isCcpaDoNotSellMode)
            } else {
                extra = "npa"
                personalized = (mPrivacySettings.consent == ConsentType.NE) || (mPrivacySettings.consent == ConsentType.PA)
            }
        }

        if (!personalized) {
            Log.v(TAG, "addExtrasToRequest ${extra} - 1")
            var extras = Bundle()
            extras.putString(extra, "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }

    // Also true when privacy settings are absent, since null differs from UNKNOWN.
    private val isConsentReady: Boolean
        get() = mPrivacySettings?.consent != ConsentType.UNKNOWN

    // Single gate for starting a load. It loads only when all of these hold: consent is known, no
    // load is running, no fresh ad is held, the app is in foreground and online, the service is
    // enabled, remote config is settled, no-ads is not purchased, and SDK initialization is
    // finished. Otherwise it returns silently until a later trigger calls it again.
    internal fun handleCaching() {
        Log.d(TAG, "handleCaching")
        if (!isConsentReady) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }
        if (mStatus == CachingAdStatus.Caching) {
            Log.d(TAG, "handleCaching - caching already.")
            return
        }
        if (!isAdAvailable && !mApplicationInBG && mConnected && mEnabled && !mWaitForRemote && !mNoAdsPurchased) {
            if (TTPAdProviderInitializer.getInstance().didFinishPerformOnce()) {
                cacheAd()
            }
        }
    }

    // Status becomes Caching before the request goes to the UI thread, so a second handleCaching
    // in between is rejected. A missing key leaves the status unchanged.
    private fun cacheAd() {
        Log.d(TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb(TAG + "::cacheAd");
        if (TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Missing openAds key - ad will not load")
            return
        }
        val request = addExtrasToRequest()
        mStatus = CachingAdStatus.Caching
        mAppInfo.activity.runOnUiThread(CacheAdRunnable(this, request))
    }

    // Without a popup manager, showing is always allowed.
    private fun popupMgrShouldShow() : Boolean {
        return mPopupMgr?.shouldShow(TTPsourceType.TTP_OPENADS) ?: true
    }

    // Gives up on showing for this session and tells delegates the flow is closed, with no ILRD
    // data.
    private fun closeAndNotify() {
        Log.d(TAG, "closeAndNotify: ")
        mTimeOutPassed = true
        for (delegate in mListeners)
            delegate.onClosed(null)
    }

    private fun canShowAd() : Boolean {
        return !isShowingAd && isAdAvailable && popupMgrShouldShow() && !mTimeOutPassed && !mApplicationInBG
    }

    // Chooses between showing the cached ad, waiting behind a loading screen, or giving up. A
    // no-ads purchase closes at once, while a missing key returns with no notification. With no
    // ready ad it starts caching. It then shows the loading screen and timer when online, allowed
    // by the popup manager and not timed out, and otherwise closes.
    internal fun showAdIfAvailable() {
        Log.d(TAG, "showAdIfAvailable:isShowingAd=${isShowingAd}, isAdAvailable=${isAdAvailable}")
        if(mNoAdsPurchased) {
            Log.d(TAG, "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased")
            closeAndNotify()
            return
        }

        if(mKey.isNullOrEmpty()) {
            Log.d(TAG, "showAdIfAvailable: will not show: missing key")
            return
        }

        if (canShowAd()) {
            Log.d(TAG, "showAdIfAvailable:Will show ad.")
            Thread(ShowAdRunnable(this)).start()
        } else {
            if (!isAdAvailable) {
                Log.d(TAG, "showAdIfAvailable:Can not show ad. Try cache a new one.")
                handleCaching()
            }

            // Example: starting offline with no cached ad runs closeAndNotify, which sets
            // mTimeOutPassed. A load completing later in this session is then cached but not
            // shown.
            if (mConnected && popupMgrShouldShow() && !mTimeOutPassed) {
                startTimerShowingOpenAds()

                for (delegate in mListeners)
                    delegate.showLoadingScreen()
            } else {
                closeAndNotify()
            }
        }
    }

    // Example with numHours 4: a difference of 14,399,999 ms is under 4 × 3,600,000 = 14,400,000
    // and passes, while exactly 14,400,000 fails.
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Int): Boolean {
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    // Needs an ad object, a load under four hours old and status Cached. A stale ad makes this
    // false, so handleCaching loads a replacement.
    val isAdAvailable: Boolean
        get() {
            return mAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(4) && mStatus == CachingAdStatus.Cached
        }

    // Common end for an ad that was shown or failed to show. It clears the ad and marks the
    // session timed out so that no second ad appears. Delegates get a copy of the ILRD data
    // gathered at impression, and then that data is reset. Caching runs now, or is deferred to the
    // next resume if the app is in background.
    private fun dismissAds() {
        mAppOpenAd = null
        isShowingAd = false
        mTimeOutPassed = true
        synchronized(this) {
            mStatus = CachingAdStatus.NotCached
        }
        var ilrd = JSONObject()
        try {
            val it:MutableIterator<String> = mIlrdData.keys();
            while (it.hasNext()) {
                val key:String = it.next();
                ilrd.put(key, mIlrdData.get(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (mPopupMgr != null) {
            mPopupMgr.onClose(TTPsourceType.TTP_OPENADS)
        }
        for (delegate in mListeners) {
            delegate.onClosed(ilrd)
        }
        mIlrdData = JSONObject()

        if (mApplicationInBG) {
            mShouldCacheNewAd = true
        } else {
            handleCaching()
        }
    }

    fun getFullScreenContentCallback(): FullScreenContentCallback {
        return fullScreenContentCallback
    }

    private val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            dismissAds()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
            Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork  code=$adError")
            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdFailedToShowFullScreenContent:adNetwork=" + mAdNetwork + " error=" + adError);
            dismissAds()
        }

        // Impression path: it marks the ad as showing, logs analytics, swaps out the loading
        // screen and notifies delegates.
        override fun onAdShowedFullScreenContent() {
            Log.d(TAG, "onAdShowedFullScreenContent")
            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdShowedFullScreenContent:adNetwork=" + mAdNetwork);
            isShowingAd = true

            sendUiInteractionEvent("Location Manager Pop Ups - Impression")
            logAnalytics("OpenAds Ad Impression")
            Log.v(TAG, "local log - adShow , params - ${getAdShowEventParams()}")
            Log.v(TAG, "local log - ad_impression , params - ${createFirebaseAdImpressionEvent(null)}")

            // createILRDParametersFor also refills mIlrdData, which dismissAds later passes to
            // onClosed. It must therefore run here, before dismissal.
            sendAdShowEvent(6L, createILRDParametersFor())
            sendFirebaseAdImpressionEvent(null)

            // Passing false closes the loading screen without the banner resume of the true case,
            // because onShown keeps banners paused.
            for (delegate in mListeners)
                delegate.closeLoadingScreen(false)

            for (delegate in mListeners)
                delegate.onShown()

        }
    }

    // ILRD fields for the ad on screen. They are filled at impression, then copied and reset at
    // dismissal.
    private var mIlrdData: JSONObject = JSONObject()

    // ecpm falls back to 0 without an ECPM service. The other fields are fixed values for app open
    // ads.
    private fun getAdShowEventParams() : JSONObject{
        var data = JSONObject()
        try {
            data.put("location", "NA")
            data.put("adProvider", mAdNetwork ?: "admob-unknown")
            data.put("adStatus", "SHOWN")
            data.put("adType", "APP_OPEN")
            data.put("rvShown", 0)
            data.put("interShown", 0)
            data.put("bannerShown", 0)
            data.put("openAdShown", 1)
            data.put("incentivizedAd", false)
            data.put("ecpm", mEcpm?.getECPM(TTPMonetizationType.TTP_OPEN_ADS) ?: 0)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create params for adShow event. exception - ${e}")
            e.printStackTrace()
        }
        return data
    }

    // Value converts micros to currency units, so 2,500,000 micros becomes 2.5. With no AdValue,
    // as at impression here, value and currency are "NA".
    private fun createFirebaseAdImpressionEvent(adValue: AdValue?) : JSONObject {

        val value: Any = adValue?.let { adValue.valueMicros.toDouble() / 1000000.0 } ?: "NA"
        var eventData = JSONObject()
        try {
            eventData.put("value", value)
            eventData.put("currency", adValue?.let { adValue.currencyCode } ?: "NA")
            eventData.put("ad_format", "appopen")
            eventData.put("ad_platform", "admob")
            eventData.put("ad_source", mAdNetwork ?: "admob-unknown")
            eventData.put("ad_unit_name", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return eventData
    }

    // Returns an empty object when no ad is held. Otherwise it adds the response ID and network,
    // with the revenue fields set to "NA".
    private fun createILRDParametersFor() : JSONObject {
        var params = JSONObject()

        if (mAppOpenAd == null) {
            return params
        }

        try {
            mIlrdData = JSONObject()
            mAppOpenAd?.let { ad ->
                params.put("responseId", ad.responseInfo.responseId)
                params.put("network", mAdNetwork ?: "admob-unknown")

                mIlrdData.put("responseId", ad.responseInfo.responseId)
                mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            }
            params.put("ilrd_publisher_revenue", "NA")
            params.put("ilrd_currency", "NA")
            params.put("ilrd_precision", "NA")

            mIlrdData.put("revenue", "NA")
            mIlrdData.put("currency", "NA")
            mIlrdData.put("precision", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - ${e}")
            e.printStackTrace()
        }
        return params
    }

    // Analytics (the first logEvent argument is the analytics targets mask)

    private fun sendAdShowEvent(target: Long, additionalParameters: JSONObject?) {
        // Extra parameters override base fields of the same name, because put replaces existing
        // keys.
        var data = getAdShowEventParams()
        additionalParameters?.let { params ->
            val keys: MutableIterator<String> = params.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                try {
                    data.put(key, params.get(key))
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
        }
        mAnalytics?.logEvent(target, "adShow", data, false, true)
    }

    private fun sendFirebaseAdImpressionEvent(adValue:AdValue?) {
        val eventData = createFirebaseAdImpressionEvent(adValue)
        mAnalytics?.logEvent(4L, "ad_impression", eventData, false, true)
    }

    private fun sendUiInteractionEvent(type: String) {

        var data = JSONObject()
        try {
            data.put("UIAction", type)
            data.put("UILocation", "NA")
            data.put("UIName", "openAds")
            data.put("UIType", "Popup")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        mAnalytics?.logEvent(6L, "uiInteraction", data, false, true)
    }

    internal fun sendAdRequestEvent() {
        try {
            val data = JSONObject()
            data.put("adType", "APP_OPEN")
            mAnalytics?.logEvent(4L, "adRequest", data, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log openAd. exception -${e}")
            e.printStackTrace()
        }
    }

    // Logs only for the recognised type strings, and any other type does nothing. Impression and
    // click events also carry a location.
    private fun logAnalytics(type: String?) {
        if (mAnalytics == null || type == null) {
            return
        }
        try {
            if("OpenAds Ad Request".equals(type))
            {
                mAnalytics.logEvent(1L, type, null, false, true)
            }

            val params = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            if ("OpenAds Ad Is Ready".equals(type)) {
                mAnalytics.logEvent(1L, type, params, false, true)
            }
            if ("OpenAds Ad Impression".equals(type) || "OpenAds Ad Click".equals(type)) {
                params.put("location", "NA")
                mAnalytics.logEvent(1L, type, params, false, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // AppOpenLoadCallback calls this with true after a load and with false after a failure.
    internal fun sendAdReadyEvent(isReady:Boolean) {
        if (mAnalytics == null) {
            return
        }
        try {
            val data = JSONObject()
            data.put("adProvider",mAdNetwork ?: "admob-unknown")
            data.put("adType", "APP_OPEN")
            data.put("isReady", isReady)
            mAnalytics.logEvent(4L, "adIsReady", data, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdReadyEvent to log open ads. exception -${e}")
            e.printStackTrace()
        }
    }

    // Interfaces

    // TTPService
    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME);
    }

    // TTIDProvider.Listener
    override fun onReceivedTTID(ttid: String?) {
    }
    // A consent change can unblock initAdmob, which returned early while consent was UNKNOWN.
    override fun onConsentUpdate() {
        Log.d(TAG,"onConsentUpdate: ")
        TTPUtils.loadAdditionalAdaptersIfNeeded(mPrivacySettings, mAppInfo)
        initAdmob()
    }

    // RemoteConfig.Listener
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:parameters=${parameters}")
        // Null parameters keep the current key and enabled state, but still release the
        // remote-config wait below.
        parameters?.let {
            val remoteKey = parameters.optString("appOpenAdMobKey")
            if(!remoteKey.isNullOrBlank())
            {
                mKey = remoteKey
                mLocalStorage?.setString("TTPOpenAdsAdmobKey", mKey)
            }
            // The default is !mEnabled, so a missing disableAds leaves mEnabled as it was: true
            // stays true. A present true disables the service and a present false enables it.
            mEnabled = !parameters.optBoolean("disableAds", !mEnabled)
            mKey?.let {
                // A key of "disable" or an empty key turns the service off, whatever disableAds
                // says.
                if (it.isEmpty() || it == "disable") {
                    mEnabled = false
                }
            }
            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
            }
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = " + mKey)
        // Clearing the wait before initAdmob lets the handleCaching in its endCallback pass the
        // remote-config check.
        mWaitForRemote = false
        initAdmob()
    }

    // TTPNoAdsItemPurchased
    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:value=${value}")
        mNoAdsPurchased = value
        // Losing the no-ads state restarts caching. Gaining it only blocks later loads and shows,
        // and leaves any cached ad in place.
        if (!mNoAdsPurchased) {
            handleCaching()
        } else {
            Log.v(TAG, "disabling OpenAds service due to noAds purchase")
        }
    }
}
