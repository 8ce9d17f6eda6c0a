/*
 * Binds the "legal/{doc}" destination to LegalScreen, taking the document name from the route
 * path.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.screens.LegalScreen

internal class LegalRoute(private val nav: NavHostController) {
    /**
     * Back pops only this entry, so the user returns to whichever screen opened the document.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // "terms" or "privacy", as ContactUsScreen passes it.
        LegalScreen(
        doc = entry.arguments?.getString("doc") ?: "terms",
        onBack = { nav.popBackStack() }
        )
    }
}
