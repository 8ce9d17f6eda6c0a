/*
 * Binds the "pay" destination to PayScreen, which works from the payment prepared in the shared
 * view model.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.PayScreen

internal class PayRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    /**
     * Back pops only the pay entry; Done pops to "home" with inclusive false, so home stays and
     * every form stacked above it is removed.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The payment itself waits in vm.pendingPayment; Done pops everything above home.
        PayScreen(
        vm = vm,
        onBack = { nav.popBackStack() },
        onDone = { nav.popBackStack("home", false) }
        )
    }
}
