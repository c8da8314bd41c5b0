/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served): initialisation status.
 */
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

/**
 * Lacks the SDK's AdapterStatus initialization state.
 */
class AdapterStatus(val description: String, val latency: Int)
