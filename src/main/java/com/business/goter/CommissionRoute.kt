/*
 * Draws CommissionScreen as a navigation destination, with its back action tied to the controller
 * passed in.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.CommissionScreen

internal class CommissionRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back pops the top back-stack entry, which returns to whichever screen opened this one.
        CommissionScreen(
        onBack = { nav.popBackStack() }
        )
    }
}
