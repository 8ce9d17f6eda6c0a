/*
 * Draws the recharge screen for a navigation destination, reading the recharge type from the
 * back-stack entry's arguments and sending the pay action to the pay route.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.RechargeScreen

internal class RechargeRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments or no "type" key the value falls back to "Mobile". For example,
        // navigating here without a type gives the screen "Mobile".
        val type = entry.arguments?.getString("type") ?: "Mobile"
        RechargeScreen(
            vm = vm,
            type = type,
            onBack = { nav.popBackStack() },
            onPay = { nav.navigate("pay") }
        )
    }
}
