/*
 * Checks TTPOpenAdsImpl through OpenAdsHost's recording fakes and the ads stub, plus a few plug-in
 * fields such as mTimer, loadTime, isAdAvailable and isShowingAd. Most tests start the activity,
 * idle for a second for the stub's delayed load, then compare ordered event names or log entries.
 * Tests that build several hosts get a fresh activity and plug-in for each, while the MobileAds
 * configuration and TTPForwardConsentOpenAds.instance are shared by all.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TTPOpenAdsImplTest {

    /**
     * Reads the last adIsReady event; it throws if none was logged, so false means a logged
     * failure, not silence.
     */
    private fun OpenAdsHost.ready() = params("adIsReady").getBoolean("isReady")

    private fun OpenAdsHost.requests() = adEvents().count { it == "adRequest" }

    @Test
    fun startTakesConfiguredKeyElseStoredKeyAndTestDevices() {
        val host = OpenAdsHost(globalConfig = JSONObject().put("testDevices", org.json.JSONArray().put("device-1")))
        // Checked before start: the test devices reach MobileAds while the plug-in is being
        // constructed.
        assertEquals(listOf("device-1"), MobileAds.getRequestConfiguration().testDeviceIds)
        host.start()
        host.idle()
        assertTrue(host.ready())

        // An empty configured key falls back to the stored one, which loads.
        val stored = OpenAdsHost(configKey = "", storedKey = GOOD_KEY).apply { start(); idle() }
        assertTrue(stored.ready())
        // A non-empty configured key wins over the stored key even when it fails; the retry timer
        // that the failure leaves is cancelled so it can't fire later.
        val configured = OpenAdsHost(configKey = "bad", storedKey = GOOD_KEY).apply { start(); idle() }
        assertFalse(configured.ready())
        configured.impl.mTimer?.cancel()
    }

    @Test
    fun cachingRequestsThenReportsReadyWithNetwork() {
        val host = OpenAdsHost()
        host.start()
        // The request goes out at start; adIsReady follows only once idle runs the stub's 500 ms
        // delay.
        assertEquals(listOf("adRequest"), host.adEvents())
        host.idle()
        // Only the first two are checked, since a ready ad can go on to show and log more.
        assertEquals(listOf("adRequest", "adIsReady"), host.adEvents().take(2))
        assertTrue(host.ready())
        assertEquals("admob", host.params("adIsReady").getString("adProvider"))
        assertTrue(host.impl.isAdAvailable)
    }

    @Test
    fun showingLogsImpressionThenPausesBanners() {
        val host = OpenAdsHost()
        host.showAd()
        // Cut from uiInteraction on, so the start's loading-screen and request entries don't
        // matter.
        val shown = host.log.subList(host.log.indexOf("event:uiInteraction"), host.log.size)
        // Analytics events come first, then PopupMgr's onShow, then the banner pause.
        assertEquals(listOf("event:uiInteraction", "event:OpenAds Ad Impression", "event:adShow", "event:ad_impression",
            "popup:onShow:TTP_OPENADS", "banners:PAUSE"), shown)
        // adShow reports the stub response id of the ad on screen.
        assertEquals(host.impl.mAppOpenAd!!.responseInfo.responseId, host.params("adShow").getString("responseId"))
    }

    @Test
    fun closingTellsListenersAndCachesNextAdOnceInForeground() {
        val host = OpenAdsHost(unity = true)
        host.showAd()
        val responseId = host.impl.mAppOpenAd!!.responseInfo.responseId
        host.log.clear()
        host.closeAd()
        assertEquals("popup:onClose:TTP_OPENADS", host.log.first())
        // The ILRD JSON follows the method name in the Unity message; it must carry the shown ad's
        // response id.
        val ilrd = JSONObject(host.log.single { it.startsWith("unity:OnOpenAdsClosed:") }.substringAfter("Closed:"))
        assertEquals(responseId, ilrd.getString("responseId"))
        assertEquals("admob", ilrd.getString("network"))
        // Closing in the foreground resumes banners and requests the next ad.
        assertTrue(host.log.containsAll(listOf("banners:RESUME", "event:adRequest")))

        val background = OpenAdsHost()
        background.showAd()
        // Paused before the close, so nothing is requested at close time; resuming then adds
        // exactly one request.
        background.controller.pause()
        background.closeAd()
        assertEquals(1, background.requests())
        background.controller.resume()
        assertEquals(2, background.requests())
    }

    @Test
    fun loadingScreenEndsOnTimeoutOrConsentFormAndLateAdStaysCached() {
        val host = OpenAdsHost()
        host.start()
        // The loading screen shows at start, with banners paused, before any ad has loaded.
        assertTrue(host.log.containsAll(listOf("popup:onShow:TTP_LOADING_SCREEN", "banners:PAUSE")))
        host.log.clear()
        host.impl.stopShowingLoadingScreen()
        // Stopping it reports the popup close before the banner resume.
        assertEquals(listOf("popup:onClose:TTP_LOADING_SCREEN", "banners:RESUME"), host.log)
        host.idle()
        assertTrue(host.impl.isAdAvailable)
        // The ad that arrives after the screen ended is kept cached and not shown, so there is no
        // uiInteraction.
        assertFalse(host.log.contains("event:uiInteraction"))

        val consent = OpenAdsHost(consent = ConsentType.PA)
        consent.start()
        consent.log.clear()
        // A consent form about to show ends the loading screen the same way.
        consent.privacy!!.formListeners.forEach { it.onConsentFormWillBeShown() }
        assertEquals(listOf("popup:onClose:TTP_LOADING_SCREEN", "banners:RESUME"), consent.log)
    }

    @Test
    fun loadFailureEndsLoadingScreenAndRetriesOnlyInForeground() {
        val host = OpenAdsHost(configKey = "bad")
        host.start()
        host.idle()
        assertFalse(host.ready())
        // The failed load also ends the loading screen.
        assertTrue(host.log.contains("popup:onClose:TTP_LOADING_SCREEN"))
        // In the foreground a retry timer is set; it is cancelled so it cannot fire after the
        // test.
        assertNotNull(host.impl.mTimer)
        host.impl.mTimer!!.cancel()

        val background = OpenAdsHost(configKey = "bad")
        background.start()
        // Paused before the failure arrives, so no retry timer is set.
        background.controller.pause()
        background.idle()
        assertFalse(background.ready())
        assertNull(background.impl.mTimer)
    }

    @Test
    fun remoteConfigHoldsLoadingThenSetsKeyOrTurnsServiceOff() {
        // Each pair turns the service off: no key anywhere with empty parameters, disableAds true,
        // or the remote key set to disable; none of them may request.
        val remoteOff = listOf("" to "{}", GOOD_KEY to """{"disableAds":true}""", GOOD_KEY to """{"appOpenAdMobKey":"disable"}""")
        for ((key, parameters) in remoteOff) {
            val off = OpenAdsHost(configKey = key, remoteConfig = true)
            off.start()
            off.remoteListener!!.onRemoteConfigReady(JSONObject(parameters))
            off.idle()
            assertEquals(parameters, 0, off.requests())
        }

        val host = OpenAdsHost(configKey = "bad", remoteConfig = true)
        host.start()
        host.idle()
        // With remote config present, nothing is requested before parameters arrive, even with a
        // configured key.
        assertEquals(0, host.requests())
        // A remote key replaces the bad configured one, loads, and is saved in storage.
        host.remoteListener!!.onRemoteConfigReady(JSONObject().put("appOpenAdMobKey", GOOD_KEY))
        host.idle()
        assertTrue(host.ready())
        assertEquals(GOOD_KEY, host.storage.getString("TTPOpenAdsAdmobKey"))

        // Swapping the id's last part gives a different id that the stub still accepts.
        val blank = OpenAdsHost(configKey = GOOD_KEY.replace("9257395921", "1"), remoteConfig = true)
        blank.start()
        blank.remoteListener!!.onRemoteConfigReady(JSONObject().put("appOpenAdMobKey", " "))
        blank.idle()
        // A blank remote key is not used; the load succeeds, and GOOD_KEY, not the configured key,
        // is what gets stored.
        assertTrue(blank.ready())
        assertEquals(GOOD_KEY, blank.storage.getString("TTPOpenAdsAdmobKey"))
    }

    @Test
    fun unknownConsentHoldsLoadingUntilConsentUpdate() {
        val host = OpenAdsHost(consent = ConsentType.UNKNOWN)
        host.start()
        host.idle()
        // UNKNOWN consent holds every request.
        assertEquals(0, host.requests())
        host.privacy!!.consent = ConsentType.UA
        host.privacy.audienceMode = AudienceMode.CHILDREN
        // Setting UA with CHILDREN and firing a consent update releases the held load.
        host.privacy.ttidListeners.forEach { it.onConsentUpdate() }
        host.idle()
        assertTrue(host.ready())
        val configuration = MobileAds.getRequestConfiguration()
        // Both MobileAds tags become 1, the TRUE values, and the request's AdMob extras carry npa
        // as "1".
        assertEquals(1, configuration.tagForChildDirectedTreatment)
        assertEquals(1, configuration.tagForUnderAgeOfConsent)
        assertEquals("1", host.request().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
    }

    @Test
    fun requestExtrasFollowConsentAndCcpaMode() {
        val personalized = OpenAdsHost(consent = ConsentType.PA).apply { start(); idle() }
        // Personalized consent adds no AdMob extras and sets both tags to 0.
        assertNull(personalized.request().getNetworkExtrasBundle(AdMobAdapter::class.java))
        assertEquals(0, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertEquals(0, MobileAds.getRequestConfiguration().tagForUnderAgeOfConsent)

        val doNotSell = OpenAdsHost(consent = ConsentType.PA)
        // Set before start, so the first request carries rdp "1" and no npa.
        doNotSell.privacy!!.isCcpaDoNotSellMode = true
        doNotSell.start()
        doNotSell.idle()
        val extras = doNotSell.request().getNetworkExtrasBundle(AdMobAdapter::class.java)!!
        assertEquals("1", extras.getString("rdp"))
        assertNull(extras.getString("npa"))
    }

    @Test
    fun consentIsForwardedOncePerChange() {
        val host = OpenAdsHost(consent = ConsentType.PA)
        // Read straight after construction, since forwarding happens while the plug-in is built.
        val forwarded = host.activity.getSharedPreferences("TTPForwardConsentOpenAds", Context.MODE_PRIVATE)
        assertEquals(host.privacy!!.version, forwarded.getString("version", null))
        assertFalse(forwarded.getBoolean("underAge", true))
        assertFalse(forwarded.getBoolean("npa", true))
        // An update with unchanged values forwards nothing new, so one event remains.
        host.privacy.ttidListeners.forEach { it.onConsentUpdate() }
        assertEquals(1, host.events.count { it.first == "forwardConsent" })

        // UA changes npa and underAge, so this update forwards again.
        host.privacy.consent = ConsentType.UA
        host.privacy.ttidListeners.forEach { it.onConsentUpdate() }
        assertEquals(2, host.events.count { it.first == "forwardConsent" })
        assertTrue(forwarded.getBoolean("underAge", false))
        assertTrue(forwarded.getBoolean("npa", false))
    }

    @Test
    fun noAdsPurchaseClosesAtStartUntilCleared() {
        val host = OpenAdsHost(purchased = true, unity = true)
        host.start()
        host.idle()
        assertEquals(0, host.requests())
        // A purchase known at start sends no request and a Unity close with no ILRD data.
        assertTrue(host.log.contains("unity:OnOpenAdsClosed:"))
        // Clearing the purchase lets caching begin.
        host.noAdsListener!!.noAdsPurchased(false)
        host.idle()
        assertTrue(host.ready())
    }

    @Test
    @Suppress("DEPRECATION")
    fun offlineHoldsCachingUntilConnectivityBroadcast() {
        val host = OpenAdsHost()
        val connectivity = host.activity.getSystemService(ConnectivityManager::class.java)!!
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        host.start()
        host.idle()
        assertEquals(0, host.requests())
        shadowOf(connectivity).setActiveNetworkInfo(online)
        host.activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        host.idle()
        assertTrue(host.ready())
    }

    @Test
    fun nativeLoadingScreenCoversActivityUntilAdShows() {
        val host = OpenAdsHost()
        host.start()
        // Without a Unity messenger, the native delegate puts up one ProgressBar screen, which is
        // gone once the ad shows.
        assertEquals(1, host.loadingScreens())
        host.showAd()
        assertEquals(0, host.loadingScreens())
    }

    @Test
    fun unityDelegateSendsEachCallbackAsMessage() {
        val host = OpenAdsHost(unity = true)
        host.showAd()
        host.closeAd()
        val messages = host.log.filter { it.startsWith("unity:") }.distinct()
        // distinct() drops repeats. The expected order is screen shown, screen closed with false,
        // ad shown, with the close message last.
        assertEquals(listOf("unity:OnOpenAdsShowLoadingScreen:", "unity:OnOpenAdsCloseLoadingScreen:false", "unity:OnOpenAdsShown:"), messages.dropLast(1))
        assertTrue(messages.last().startsWith("unity:OnOpenAdsClosed:{"))
    }

    @Test
    fun serviceVersionComesFromBuildConfig() {
        assertEquals("1.0.0", OpenAdsHost().impl.getServiceVersion())
    }

    @Test
    fun adOlderThanFourHoursIsReplaced() {
        val host = OpenAdsHost()
        host.start()
        host.impl.stopShowingLoadingScreen()
        host.idle()
        assertTrue(host.impl.isAdAvailable)
        // An ad exactly four hours old already counts as unavailable.
        host.impl.loadTime = Date().time - 4 * 3600000L
        assertFalse(host.impl.isAdAvailable)
        // Going to the background and back with the stale ad sends a second request.
        host.controller.pause().stop().start()
        assertEquals(2, host.requests())
    }
}
