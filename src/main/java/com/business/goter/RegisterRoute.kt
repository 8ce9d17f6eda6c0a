/*
 * Draws the registration screen for a navigation destination; back pops one entry, while a
 * successful registration moves to home and trims the stack.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.RegisterScreen

internal class RegisterRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegisterScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onRegisterSuccess = {
                nav.navigate("home") {
                    // Popping up to and including login removes login and every entry above it,
                    // such as this screen when opened from login, so back from home does not reach
                    // them.
                    popUpTo("login") { inclusive = true }
                }
            }
        )
    }
}
