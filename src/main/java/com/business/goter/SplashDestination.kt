/*
 * Binds the splash route to SplashScreen, choosing a logo from branding data and supplying a
 * callback that leaves splash for home or login.
 */
package com.business.goter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.SplashScreen

class SplashDestination(
    private val appName: String,
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Prefers logo_white, then logo, then logoUrl, and a blank logoUrl yields null.
        val logoWhite = vm.branding?.logo_white ?: vm.branding?.logo ?: vm.logoUrl.ifBlank { null }
        val onNav = remember(vm, nav) {
            {
                // Login state is read when the callback runs, not when it is remembered.
                val dest = if (vm.loggedIn) "home" else "login"
                nav.navigate(dest) {
                    // Removing splash itself keeps back from the next screen from returning here.
                    popUpTo("splash") { inclusive = true }
                }
            }
        }
        SplashScreen(appName = appName, logoUrl = logoWhite, onNavigate = onNav)
    }
}
