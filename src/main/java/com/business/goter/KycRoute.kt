/*
 * Renders KycScreen as a navigation destination whose single exit is a back action on the held
 * controller.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.KycScreen

internal class KycRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back pops this destination off the stack.
        KycScreen(
        onBack = { nav.popBackStack() }
        )
    }
}
