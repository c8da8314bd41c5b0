/*
 * Stand-in for the core library that loads this plug-in (not served): a small working replacement
 * of the members that the plug-in calls.
 */
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import org.json.JSONObject

class TTPAppInfo(val activity: Activity)

/**
 * The app's configuration, one JSON section per service.
 */
class TTPConfiguration(private val json: JSONObject) {
    fun getConfiguration(name: String): JSONObject = json.optJSONObject(name) ?: JSONObject()
}

class TTPLocalStorage(context: Context) {
    private val mPrefs = context.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE)

    fun getString(key: String): String? = mPrefs.getString(key, null)

    fun setString(key: String, value: String?) {
        mPrefs.edit().putString(key, value).apply()
    }
}

/**
 * Runs the ad provider's initialisation once for all the plug-ins that share it.
 */
class TTPAdProviderInitializer private constructor() {
    interface Listener {
        fun initCallback()
        fun endCallback()
    }

    private var mDone = false

    @Synchronized
    fun performOnce(listener: Listener) {
        if (!mDone) {
            listener.initCallback()
            mDone = true
        }
        listener.endCallback()
    }

    fun didFinishPerformOnce(): Boolean = mDone

    companion object {
        private val sInstance = TTPAdProviderInitializer()

        fun getInstance(): TTPAdProviderInitializer = sInstance
    }
}

object TTPUtils {
    private const val TAG = "TTPUtils"

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * For example com.google.ads.mediation.admob.AdMobAdapter gives admob.
     */
    fun convertAdMobMedName(adapterClassName: String?): String? =
        adapterClassName?.substringAfterLast('.')?.removeSuffix("Adapter")?.removeSuffix("Mediation")?.lowercase()

    /**
     * For example 1.2.3-beta gives 1.2.3.
     */
    fun parseServiceVersion(versionName: String): String =
        Regex("^\\d+(\\.\\d+)*").find(versionName)?.value ?: versionName

    fun loadAdditionalAdaptersIfNeeded(privacySettings: PrivacySettings?, appInfo: TTPAppInfo) {
        Log.d(TAG, "loadAdditionalAdaptersIfNeeded: no mediation adapters to load")
    }
}

object TTPBreadCrumbs {
    fun writeBreadCrumb(crumb: String) {
        Log.d("TTPBreadCrumbs", crumb)
    }
}
