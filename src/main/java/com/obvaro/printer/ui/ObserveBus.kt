/*
 * Starts three coroutines in the caller's scope, each collecting one Bus flow into the activity's
 * home screen: status picks a dot colour and label, log fills the log text, and running resyncs
 * the toggle and keep-screen-on. Nothing switches dispatchers, so the scope must run on the main
 * thread for these view updates. Each collector runs until the scope is cancelled or its flow
 * ends.
 */
package com.obvaro.printer.ui

import android.view.View
import androidx.core.content.ContextCompat
import com.obvaro.printer.Bus
import com.obvaro.printer.R
import com.obvaro.printer.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reflects live Bus state (status, log, running) into the UI. */
fun CoroutineScope.observeBus(activity: MainActivity) {
    launch {
        Bus.status.collect {
            // Both whens have no else branch, so a new Status value must be handled here and in
            // the label mapping below.
            val colorRes = when (it) {
                Status.PRINTING -> R.color.status_green
                Status.CONNECTING -> R.color.status_amber
                Status.DISCONNECTED -> R.color.status_red
            }
            val statText = when (it) {
                Status.PRINTING -> R.string.status_printing
                Status.CONNECTING -> R.string.status_connecting
                Status.DISCONNECTED -> R.string.status_disconnected
            }
            activity.binding.home.statusDot.backgroundTintList =
                ContextCompat.getColorStateList(activity, colorRes)
            activity.binding.home.statusText.setText(statText)
            activity.refreshMainHeader()
        }
    }
    launch {
        Bus.log.collect {
            activity.binding.home.logText.text = it.joinToString("\n")
            // Posting defers the scroll until the new text has been laid out, so fullScroll
            // reaches the real bottom.
            activity.binding.home.logScroll.post {
                activity.binding.home.logScroll.fullScroll(View.FOCUS_DOWN)
            }
        }
    }
    launch {
        Bus.running.collect {
            activity.syncToggle()
            activity.applyKeepScreenOn()
        }
    }
}
