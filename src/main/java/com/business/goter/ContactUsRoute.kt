/*
 * Hosts ContactUsScreen in the navigation graph, passing the shared AppViewModel through and
 * letting the screen go back or open another route.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ContactUsScreen

internal class ContactUsRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ContactUsScreen(
        vm = vm,
        onBack = { nav.popBackStack() },
        onOpenLegal = { route -> nav.navigate(route) }
        )
    }
}
