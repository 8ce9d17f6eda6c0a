/*
 * Binds the checkout route to CheckoutScreen, reading the amount argument from the back stack
 * entry and offering both a plain back action and a return to home.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.CheckoutScreen

class CheckoutDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing or non-numeric argument, such as "abc", becomes 0 instead of throwing.
        val amt = entry.arguments?.getString("amount")?.toIntOrNull() ?: 0
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // With inclusive false, entries above home are popped while home itself stays.
        val onPopHome: () -> Unit = remember(nav) { { nav.popBackStack("home", false) } }
        CheckoutScreen(vm = vm, amount = amt, onBack = onBack, onPopHome = onPopHome)
    }
}
