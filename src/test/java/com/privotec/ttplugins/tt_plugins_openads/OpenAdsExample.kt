/*
 * Puts real core services and a printing analytics fake into a service map, builds the plug-in on
 * it, then brings the activity to the foreground and runs the main looper until an ad is showing.
 * If one shows, it clicks the ad's Close button as a user would; otherwise it prints that no ad
 * was shown. Nothing is asserted.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.app.Activity
import android.os.Looper
import android.view.View
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Loads the plug-in as the core library does, starts the app and closes the ad as a user would,
 * printing the plug-in's log and its analytics events. The ad unit id comes from -Dopenads.key.
 */
@RunWith(RobolectricTestRunner::class)
class OpenAdsExample {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Falls back to GOOD_KEY from OpenAdsHost.kt when the property is unset.
        val key = System.getProperty("openads.key") ?: GOOD_KEY
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()

        val services = TTPServiceManager.ServiceMap()
        services.addService(TTPAppInfo::class.java, TTPAppInfo(activity))
        services.addService(TTPAppLifeCycleMgr::class.java, TTPAppLifeCycleMgr(activity))
        services.addService(TTPConfiguration::class.java, TTPConfiguration(JSONObject().put("openads", JSONObject().put("appOpenAdMobKey", key))))
        services.addService(TTPLocalStorage::class.java, TTPLocalStorage(activity))
        services.addService(Analytics::class.java, object : Analytics {
            override fun logEvent(targets: Long, eventName: String, params: JSONObject?, timed: Boolean, immediate: Boolean) {
                println("EVENT $eventName $params")
            }
        })
        // Built only after the map holds every service; its testDevices list goes to the MobileAds
        // request configuration.
        val openAds = TTPOpenAdsImpl(services, JSONObject().put("testDevices", JSONArray().put("EXAMPLE-TEST-DEVICE")))

        println("== the app starts")
        controller.start().resume()
        val looper = shadowOf(Looper.getMainLooper())
        // One second covers the stub's 500 ms load delay.
        looper.idleFor(Duration.ofSeconds(1))
        // Then up to 100 rounds of a 10 ms sleep plus a looper idle, since showing may need more
        // queued tasks.
        for (i in 0 until 100) {
            if (openAds.isShowingAd) break
            Thread.sleep(10)
            looper.idle()
        }
        if (openAds.isShowingAd) {
            println("== the user closes the ad")
            val buttons = ArrayList<View>()
            // single() stops the run unless the latest dialog holds exactly one Close button.
            ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(buttons, "Close", View.FIND_VIEWS_WITH_TEXT)
            buttons.single().performClick()
            // Runs the dismiss callback and whatever it posts, so the close events get printed.
            looper.idleFor(Duration.ofSeconds(1))
        } else {
            println("== no ad shown")
        }
    }
}
