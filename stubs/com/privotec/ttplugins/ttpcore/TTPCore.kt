/*
 * Stand-in for the core library that loads this plug-in (not served): a small working replacement
 * of the members that the plug-in calls.
 */
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

class TTPServiceManager {

    /**
     * The services of the host, one for each type.
     */
    class ServiceMap {
        private val mServices = HashMap<Class<*>, Any>()

        fun addService(type: Class<*>, service: Any) {
            mServices[type] = service
        }

        fun getService(type: Class<*>): Any? = mServices[type]
    }
}

class TTPSessionMgr {
    enum class SessionState {
        APP_START,
        RESUME
    }
}

/**
 * Follows the game's activity: started gives onStart, the first resume APP_START and every later
 * one RESUME, paused gives onPaused.
 */
class TTPAppLifeCycleMgr(private val activity: Activity) {
    private val mListeners = ArrayList<AppLifeCycleOptionalListener>()
    private var mResumed = false

    init {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(started: Activity) {
                if (started === activity) mListeners.forEach { it.onStart() }
            }

            override fun onActivityResumed(resumed: Activity) {
                if (resumed !== activity) return
                val state = if (mResumed) TTPSessionMgr.SessionState.RESUME else TTPSessionMgr.SessionState.APP_START
                mResumed = true
                mListeners.forEach { it.onResume(state) }
            }

            override fun onActivityPaused(paused: Activity) {
                if (paused === activity) mListeners.forEach { it.onPaused() }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun register(listener: AppLifeCycleOptionalListener) {
        mListeners.add(listener)
    }
}
