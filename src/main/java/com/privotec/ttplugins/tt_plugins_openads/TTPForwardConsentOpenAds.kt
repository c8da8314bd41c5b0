/*
 * Packs the five values into JSON and compares its text with the last forwarded text, which the
 * single shared instance keeps. Only a difference writes the values to a private preferences file
 * and logs the JSON as one event.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.content.Context
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import org.json.JSONObject

/**
 * Forwards the consent to the mediation adapters once per change: the values are stored in
 * SharedPreferences for the adapters to read, and logged as one analytics event.
 */
class TTPForwardConsentOpenAds private constructor() {

    /**
     * Null until the first call, so that call always forwards.
     */
    private var mLastForwarded: String? = null

    fun setConsent(context: Context, npa: Boolean, underAge: Boolean, version: String, consent: Boolean, analytics: Analytics?, ccpaJurisdiction: Boolean) {
        val values = JSONObject()
        values.put("npa", npa)
        values.put("underAge", underAge)
        values.put("version", version)
        values.put("consent", consent)
        values.put("ccpaJurisdiction", ccpaJurisdiction)
        val text = values.toString()
        // The same keys are put in the same order on each call, so equal text means all five
        // values are unchanged.
        if (text == mLastForwarded) {
            return
        }
        mLastForwarded = text

        // apply commits in the background, but readers of this file in the same process see the
        // new values at once.
        context.getSharedPreferences("TTPForwardConsentOpenAds", Context.MODE_PRIVATE).edit()
            .putBoolean("npa", npa)
            .putBoolean("underAge", underAge)
            .putString("version", version)
            .putBoolean("consent", consent)
            .putBoolean("ccpaJurisdiction", ccpaJurisdiction)
            .apply()
        // With analytics null the preferences are still written; only the event is skipped.
        analytics?.logEvent(4L, "forwardConsent", values, false, true)
    }

    companion object {
        val instance = TTPForwardConsentOpenAds()
    }
}
