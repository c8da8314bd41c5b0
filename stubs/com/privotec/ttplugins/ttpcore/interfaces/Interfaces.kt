/*
 * Stand-in for the core library that loads this plug-in (not served): the services that the host
 * hands in, as the plug-in calls them.
 */
package com.privotec.ttplugins.ttpcore.interfaces

import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import org.json.JSONObject

interface Analytics {
    /**
     * targets is the mask of the analytics services the event goes to.
     */
    fun logEvent(targets: Long, eventName: String, params: JSONObject?, timed: Boolean, immediate: Boolean)
}

interface PopupMgr {
    fun shouldShow(source: TTPsourceType): Boolean
    fun onShow(source: TTPsourceType)
    fun onShowFailed(source: TTPsourceType)
    fun onClose(source: TTPsourceType)
}

interface BannersNotifier {
    enum class Action {
        PAUSE,
        RESUME
    }

    fun requestBannerAction(action: Action, requester: String)
}

interface Billing {
    val isNoAdsItemPurchased: Boolean
    fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased)
}

interface ECPMService {
    fun getECPM(type: TTPMonetizationType): Double
}

interface PrivacySettings {
    interface ConsentFormListener {
        fun onConsentFormWillBeShown()
    }

    val consent: ConsentType
    /** Null when the audience is not set. */
    val audienceMode: AudienceMode?
    val version: String
    val isCcpaJurisdiction: Boolean
    val isCcpaDoNotSellMode: Boolean
    fun addConsentFormListener(listener: ConsentFormListener)
}

interface RemoteConfig {
    interface Listener {
        fun onRemoteConfigReady(parameters: JSONObject?)
    }

    val isEnabled: Boolean
    fun addListener(listener: Listener, parameters: Set<String>)
}

interface TTIDProvider {
    interface Listener {
        fun onReceivedTTID(ttid: String?)
        fun onConsentUpdate()
    }

    fun registerToTTID(listener: Listener)
}

interface OpenAds
