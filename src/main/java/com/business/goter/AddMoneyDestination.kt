/*
 * Binds the add-money route to AddMoneyScreen with the shared view model: back pops the top entry,
 * and checkout pushes a route carrying the chosen amount.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.AddMoneyScreen

class AddMoneyDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // An amount of 250 navigates to "checkout/250", and CheckoutDestination parses it back
        // from the "amount" argument.
        val onCheckout = remember(nav) { { amt: Int -> nav.navigate("checkout/$amt") } }
        AddMoneyScreen(vm = vm, onBack = onBack, onCheckout = onCheckout)
    }
}
