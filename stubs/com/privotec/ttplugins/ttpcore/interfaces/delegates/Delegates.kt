/*
 * Stand-in for the core library that loads this plug-in (not served).
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates

import com.privotec.ttplugins.ttpcore.TTPSessionMgr

interface AppLifeCycleOptionalListener {
    fun onStart() {}
    fun onResume(sessionState: TTPSessionMgr.SessionState) {}
    fun onPaused() {}
}
