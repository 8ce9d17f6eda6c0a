/*
 * Draws the home screen for a navigation destination, forwarding the screen's route requests to
 * the held nav controller and turning its logout into a view model call plus navigation.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.HomeScreen

internal class HomeRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HomeScreen(
            vm = vm,
            onNavigate = { route -> nav.navigate(route) },
            onLogout = {
                vm.logout()
                nav.navigate("login") { popUpTo(0) }
            }
        )
    }
}
