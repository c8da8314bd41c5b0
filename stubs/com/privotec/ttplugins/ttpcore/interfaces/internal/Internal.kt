/*
 * Stand-in for the core library that loads this plug-in (not served).
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal

interface TTPService {
    fun getServiceVersion(): String
}

interface TTPNoAdsItemPurchased {
    fun noAdsPurchased(value: Boolean)
}

interface TTPUnityMessenger {
    /**
     * Sends the message to the Unity method of that name.
     */
    fun sendMessage(method: String, message: String)
}
