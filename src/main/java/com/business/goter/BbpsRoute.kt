/*
 * Binds the "bbps/{category}" destination to BbpsScreen, handing it the shared view model and the
 * category read from the route.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.BbpsScreen

internal class BbpsRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The category name travels in the route path, as home's tiles put it there.
        val category = entry.arguments?.getString("category") ?: ""
        // onPay only navigates; the pay route works from whatever vm.pendingPayment holds, so that
        // must be set before onPay runs.
        BbpsScreen(
        vm = vm,
        category = category,
        onBack = { nav.popBackStack() },
        onPay = { nav.navigate("pay") }
        )
    }
}
