/*
 * Binds the route to DmtScreen, giving it only a back action that pops the top back stack entry.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.DmtScreen

class DmtDestination(
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on nav, remember keeps the same lambda across recompositions while the controller
        // is unchanged.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        DmtScreen(onBack = onBack)
    }
}
