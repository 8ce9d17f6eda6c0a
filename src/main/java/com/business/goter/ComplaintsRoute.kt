/*
 * Shows ComplaintsScreen for a navigation destination, and its only navigation is leaving through
 * the back action.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.ComplaintsScreen

internal class ComplaintsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // popBackStack removes this entry, so the previous destination becomes visible again.
        ComplaintsScreen(
        onBack = { nav.popBackStack() }
        )
    }
}
