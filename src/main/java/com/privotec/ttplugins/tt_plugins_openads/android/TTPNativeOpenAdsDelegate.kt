/*
 * Keeps at most one loading screen in mLoadingScreen. Showing adds a black full-window frame with
 * a centered spinner on top of the activity's content, and closing detaches it. Both post to the
 * UI thread, where the field is read and written.
 */
package com.privotec.ttplugins.tt_plugins_openads.android

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import org.json.JSONObject

/**
 * Delegate of a native app: a plain full-screen loading screen over the activity while the ad
 * loads. The other callbacks only log.
 */
class TTPNativeOpenAdsDelegate(private val activity: Activity) : TTPOpenAdsDelegate {

    private val TAG = TTPNativeOpenAdsDelegate::class.java.simpleName
    private var mLoadingScreen: View? = null

    override fun onShown() {
        Log.d(TAG, "onShown")
    }

    override fun onShowFailed() {
        Log.d(TAG, "onShowFailed")
    }

    override fun onClosed(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosed:ilrdData=$ilrdData")
    }

    override fun onLoaded() {
        Log.d(TAG, "onLoaded")
    }

    override fun showLoadingScreen() {
        Log.d(TAG, "showLoadingScreen")
        activity.runOnUiThread {
            // A repeated show while a screen is up adds nothing.
            if (mLoadingScreen == null) {
                val screen = FrameLayout(activity)
                screen.setBackgroundColor(Color.BLACK)
                screen.addView(ProgressBar(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                // addContentView layers it over the existing views, so MATCH_PARENT covers the
                // whole content area.
                activity.addContentView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                mLoadingScreen = screen
            }
        }
    }

    override fun closeLoadingScreen(result: Boolean) {
        Log.d(TAG, "closeLoadingScreen:result=$result")
        activity.runOnUiThread {
            // Detached through its parent; with no screen, or one already without a parent, only
            // the field is cleared. result is only logged.
            mLoadingScreen?.let { (it.parent as ViewGroup?)?.removeView(it) }
            mLoadingScreen = null
        }
    }
}
