/*
 * Wraps deleting one config from the view model's history as a no-argument callback.
 */
package com.example.vlessvpn.ui.screens

import com.example.vlessvpn.MainViewModel

internal class DeleteConfigAction(
    private val viewModel: MainViewModel,
    private val config: String
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteConfigFromHistory(config)
    }
}
