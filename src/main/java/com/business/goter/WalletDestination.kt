/*
 * Binds the wallet route to WalletScreen with the shared view model, a back action, and a callback
 * that pushes the add-money route.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.WalletScreen

class WalletDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Pushes addmoney above the wallet entry, so back from that screen returns here.
        val onAddMoney = remember(nav) { { nav.navigate("addmoney") } }
        WalletScreen(vm = vm, onBack = onBack, onAddMoney = onAddMoney)
    }
}
