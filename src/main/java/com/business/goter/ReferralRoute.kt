/*
 * Draws the referral screen for a navigation destination, giving it the shared view model and the
 * app name fixed at construction.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ReferralScreen

internal class ReferralRoute(
    private val vm: AppViewModel,
    private val appName: String,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The trailing lambda fills the screen's last parameter and pops one entry.
        ReferralScreen(vm, appName) { nav.popBackStack() }
    }
}
