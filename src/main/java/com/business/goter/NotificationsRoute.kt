/*
 * Displays NotificationsScreen with the AppViewModel passed to this route and a back action that
 * returns to the previous destination.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.NotificationsScreen

internal class NotificationsRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        NotificationsScreen(
        vm = vm,
        onBack = { nav.popBackStack() }
        )
    }
}
