/*
 * Draws the profile screen for a navigation destination; the screen gets no view model, which is
 * used only for logout. The constructor takes the nav controller before the view model, the
 * reverse of the other routes.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ProfileScreen

internal class ProfileRoute(
    private val nav: NavHostController,
    private val vm: AppViewModel
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(
            onBack = { nav.popBackStack() },
            onEdit = { route -> nav.navigate(route) },
            onLogout = {
                vm.logout()
                nav.navigate("login") { popUpTo(0) }
            }
        )
    }
}
