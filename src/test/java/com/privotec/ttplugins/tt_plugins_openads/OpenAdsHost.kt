/*
 * Builds a harness around TTPOpenAdsImpl. The constructor's arguments decide which optional
 * services (remote config, privacy, Unity messenger) join the map and what the fakes answer, and
 * the plug-in is built last in init, once the map is complete. Tests then drive it with start,
 * idle, showAd and closeAd, and read back log, events, request() and loadingScreens().
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.google.android.gms.ads.AdRequest
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.BannersNotifier
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Matches the AppOpenAd stub's ad unit pattern, so loads with it succeed; the tests use "bad" for
 * a key that fails.
 */
const val GOOD_KEY = "ca-app-pub-3940256099942544/9257395921"

/**
 * Does the core library's part in the tests: an Activity, the ServiceMap with recording fakes of
 * the host's services, and the plug-in constructed as the host constructs it. Every call the fakes
 * get lands in log, as "event:NAME", "popup:CALL:SOURCE", "banners:ACTION" or "unity:METHOD:TEXT".
 */
class OpenAdsHost(
    configKey: String = GOOD_KEY,
    globalConfig: JSONObject? = null,
    storedKey: String? = null,
    remoteConfig: Boolean = false,
    consent: ConsentType? = null,
    purchased: Boolean = false,
    unity: Boolean = false
) {
    val log = ArrayList<String>()
    /**
     * Keeps every analytics call with its params, forwardConsent included; log leaves
     * forwardConsent out so that consent changes don't disturb order checks.
     */
    val events = ArrayList<Pair<String, JSONObject?>>()
    val controller = Robolectric.buildActivity(Activity::class.java).create()
    val activity: Activity = controller.get()
    /**
     * The same storage object goes to the plug-in, so tests can preset a key or read the saved one
     * through it.
     */
    val storage = TTPLocalStorage(activity)
    /**
     * Null without a consent argument, and then no PrivacySettings service is registered.
     */
    val privacy = consent?.let { Privacy(it) }
    /**
     * Set when the plug-in registers with the Billing fake, so a test can announce a purchase
     * change itself.
     */
    var noAdsListener: TTPNoAdsItemPurchased? = null
    /**
     * Set only when remoteConfig is true and the plug-in adds its listener.
     */
    var remoteListener: RemoteConfig.Listener? = null
    val impl: TTPOpenAdsImpl

    /**
     * One object serves as both PrivacySettings and TTIDProvider. consent and audienceMode are
     * vars, so a test can change them and then call onConsentUpdate on ttidListeners.
     */
    inner class Privacy(override var consent: ConsentType) : PrivacySettings, TTIDProvider {
        override var audienceMode: AudienceMode? = null
        /**
         * Unique per host through nanoTime, so a new host's first consent never equals text that
         * the process-wide TTPForwardConsentOpenAds has already forwarded.
         */
        override var version = "v" + System.nanoTime()
        override var isCcpaJurisdiction = false
        override var isCcpaDoNotSellMode = false
        val ttidListeners = ArrayList<TTIDProvider.Listener>()
        val formListeners = ArrayList<PrivacySettings.ConsentFormListener>()

        override fun addConsentFormListener(listener: PrivacySettings.ConsentFormListener) {
            formListeners.add(listener)
        }

        override fun registerToTTID(listener: TTIDProvider.Listener) {
            ttidListeners.add(listener)
        }
    }

    init {
        // Stored before the plug-in is built, under the same storage key the tests later read
        // back.
        storedKey?.let { storage.setString("TTPOpenAdsAdmobKey", it) }
        val services = TTPServiceManager.ServiceMap()
        services.addService(TTPAppInfo::class.java, TTPAppInfo(activity))
        services.addService(TTPAppLifeCycleMgr::class.java, TTPAppLifeCycleMgr(activity))
        services.addService(TTPConfiguration::class.java, TTPConfiguration(JSONObject().put("openads", JSONObject().put("appOpenAdMobKey", configKey))))
        services.addService(TTPLocalStorage::class.java, storage)
        services.addService(Analytics::class.java, object : Analytics {
            override fun logEvent(targets: Long, eventName: String, params: JSONObject?, timed: Boolean, immediate: Boolean) {
                events.add(eventName to params)
                if (eventName != "forwardConsent") log.add("event:$eventName")
            }
        })
        services.addService(PopupMgr::class.java, object : PopupMgr {
            // Always true, so popup gating never holds back an ad.
            override fun shouldShow(source: TTPsourceType) = true
            override fun onShow(source: TTPsourceType) { log.add("popup:onShow:$source") }
            override fun onShowFailed(source: TTPsourceType) { log.add("popup:onShowFailed:$source") }
            override fun onClose(source: TTPsourceType) { log.add("popup:onClose:$source") }
        })
        services.addService(BannersNotifier::class.java, object : BannersNotifier {
            override fun requestBannerAction(action: BannersNotifier.Action, requester: String) { log.add("banners:$action") }
        })
        services.addService(Billing::class.java, object : Billing {
            override val isNoAdsItemPurchased = purchased
            override fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased) { noAdsListener = listener }
        })
        if (remoteConfig) {
            services.addService(RemoteConfig::class.java, object : RemoteConfig {
                override val isEnabled = true
                override fun addListener(listener: RemoteConfig.Listener, parameters: Set<String>) { remoteListener = listener }
            })
        }
        privacy?.let { services.addService(PrivacySettings::class.java, it) }
        if (unity) {
            services.addService(TTPUnityMessenger::class.java, object : TTPUnityMessenger {
                override fun sendMessage(method: String, message: String) { log.add("unity:$method:$message") }
            })
        }
        // Last, so every fake is already in the map when the plug-in looks up its services.
        impl = TTPOpenAdsImpl(services, globalConfig)
    }

    fun start() {
        controller.start().resume()
    }

    /** Lets the main looper run for the given time, so a pending load answers. */
    fun idle(millis: Long = 1000) {
        // Advances Robolectric's main-looper clock, so the stub's 500 ms delayed load runs within
        // the default second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Starts the app and waits until the loaded ad is on screen. */
    fun showAd() {
        start()
        idle()
        // After the load, up to 200 rounds of a 10 ms sleep plus an idle wait for showing; the
        // assert fails the test if it never happens.
        repeat(200) {
            if (impl.isShowingAd) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("the ad did not show", impl.isShowingAd)
    }

    /** Closes the ad with its Close button, as a user would. */
    fun closeAd() {
        val buttons = ArrayList<View>()
        // The latest dialog is the stub ad's; single() throws unless it has exactly one Close
        // button.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(buttons, "Close", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        idle()
    }

    /** Ad event names, in order. */
    fun adEvents() = events.map { it.first }.filter { it != "forwardConsent" }

    /**
     * Params of the last event with that name; throws if there is none or if its params were null.
     */
    fun params(name: String) = events.last { it.first == name }.second!!

    /**
     * The request the held ad was loaded with, read from the stub; throws when no ad is held.
     */
    fun request(): AdRequest = impl.mAppOpenAd!!.request

    /**
     * Counts ProgressBars anywhere under the decor view by recursion; the native loading screen
     * holds exactly one, so the count is the number of screens up.
     */
    fun loadingScreens(): Int {
        var count = 0
        fun visit(view: View) {
            if (view is ProgressBar) count++
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        visit(activity.window.decorView)
        return count
    }
}
