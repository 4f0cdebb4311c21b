/*
 * Receives the boundary alarm and passes its context to QuietController.tick; the intent's
 * contents are never read.
 */
package cn.rensario.classpilot.auto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired at each lesson boundary that QuietController.scheduleNext sets; tick applies the state
 * for now and sets the next boundary.
 */
class BoundaryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        QuietController.tick(context)

    }

}
