/*
 * Wraps a ping check of one config as a no-argument callback on the view model.
 */
package com.example.vlessvpn.ui.screens

import com.example.vlessvpn.MainViewModel

internal class ExternalCheckPingAction(
    private val viewModel: MainViewModel,
    private val config: String
) : () -> Unit {
    override fun invoke() {
        viewModel.checkServerPing(config)
    }
}
