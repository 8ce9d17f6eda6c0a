/*
 * Draws the forgot-password screen for a navigation destination, passing it the shared view model
 * and callbacks that act on the held nav controller.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.ForgotPasswordScreen

internal class ForgotPasswordRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back and success both pop one entry, so a finished reset returns to the screen that
        // opened this one.
        ForgotPasswordScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onSuccess = { nav.popBackStack() }
        )
    }
}
