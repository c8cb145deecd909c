/*
 * A progress spinner driven by player state: it becomes visible on entering Stalled and invisible
 * on leaving it, while other transitions leave it untouched. Changes are posted to the view's
 * handler so they run on the UI thread.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener

class StalledCircleView : ProgressBar, IStateChangeListener {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onStateChange(from: SyePlayerState, to: SyePlayerState) {
        if (to == SyePlayerState.Stalled) {
            setVisibilityOnUiThread(View.VISIBLE)
        }
        else if (from == SyePlayerState.Stalled) {
            setVisibilityOnUiThread(View.INVISIBLE)
        }
    }

    private fun setVisibilityOnUiThread(newVisibility : Int) {
        // The handler is null while the view is not attached to a window, and the change is then
        // dropped.
        handler?.post {
            this@StalledCircleView.visibility = newVisibility
        }
    }
}
