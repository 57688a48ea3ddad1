/*
 * Wraps selecting one config and then connecting to it as a single callback.
 */
package com.example.vlessvpn.ui.screens

import android.app.Activity
import com.example.vlessvpn.MainViewModel

internal class ExternalSelectAndConnectAction(
    private val viewModel: MainViewModel,
    private val config: String,
    private val activity: Activity?
) : () -> Unit {
    override fun invoke() {
        viewModel.selectConfig(config)
        // Without an activity the config is still selected, but connect is not called.
        if (activity != null) {
            viewModel.connect(activity)
        }
    }
}
