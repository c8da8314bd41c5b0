/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served): the AdMob adapter, named in
 * network extras.
 */
package com.google.ads.mediation.admob

/**
 * Empty here; the SDK's AdMobAdapter is a working mediation adapter.
 */
class AdMobAdapter
