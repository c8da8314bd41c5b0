package com.privotec.ttplugins.tt_plugins_openads

private const val TAG = "TTPOpenAdsImpl"
private const val OPENADS_SHOW_DELAY: Long = 5000
private const val OPENADS_CACHING_DELAY: Long = 30000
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
 * Built once from mRemoteParameters, so a key added there also lands in this set.
 */
val mRemoteParametersSet: Set<String> = HashSet(mRemoteParameters.asList())
