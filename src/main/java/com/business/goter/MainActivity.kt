/*
 * Starts the app's single activity and builds its whole navigation graph in Compose, beginning at
 * "splash". One AppViewModel and one NavHostController are shared by every destination, so sign-in
 * state, the pending payment and notifications carry over between screens. Route templates with
 * braces, such as "checkout/{amount}" or "legal/{doc}", carry their argument in the path, and the
 * destination reads it from its back stack entry.
 */
package com.business.goter

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.business.goter.ui.AppViewModel

/** A FragmentActivity, so that LoginScreen can host the fingerprint prompt. */
class MainActivity : FragmentActivity() {
    /**
     * viewModels() ties the model to this activity, so it outlives rotation and is the same
     * instance for every route below.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here and passed to the splash and referral routes, which show it.
        val appName = getString(R.string.app_name)
        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                // Each lambda builds its route object afresh whenever that destination composes,
                // so anything that must last belongs in vm or in the back stack.
                NavHost(navController = nav, startDestination = "splash") {
                    composable("splash") { with(SplashDestination(appName, vm, nav)) { invoke(it) } }
                    composable("login") { LoginRoute(vm, nav)(this, it) }
                    composable("forgot") { ForgotPasswordRoute(vm, nav)(this, it) }
                    composable("register") { RegisterRoute(vm, nav)(this, it) }
                    composable("home") { HomeRoute(vm, nav)(this, it) }
                    composable("wallet") { with(WalletDestination(vm, nav)) { invoke(it) } }
                    composable("addmoney") { with(AddMoneyDestination(vm, nav)) { invoke(it) } }
                    composable("checkout/{amount}") { with(CheckoutDestination(vm, nav)) { invoke(it) } }
                    composable("recharge/{type}") { RechargeRoute(vm, nav)(this, it) }
                    composable("pay") { PayRoute(vm, nav)(this, it) }
                    composable("bbps/{category}") { BbpsRoute(vm, nav)(this, it) }
                    composable("notifications") { NotificationsRoute(vm, nav)(this, it) }
                    composable("referral") { ReferralRoute(vm, appName, nav)(this, it) }
                    composable("downline") { DownlineRoute(vm, nav)(this, it) }
                    composable("contact") { ContactUsRoute(vm, nav)(this, it) }
                    composable("legal/{doc}") { LegalRoute(nav)(this, it) }
                    composable("profile") { ProfileRoute(nav, vm)(this, it) }
                    composable("commission") { CommissionRoute(nav)(this, it) }
                    composable("complaints") { ComplaintsRoute(nav)(this, it) }
                    composable("kyc") { KycRoute(nav)(this, it) }
                    composable("dmt") { with(DmtDestination(nav)) { invoke(it) } }
                    composable("earnings") { with(EarningsDestination(nav)) { invoke(it) } }
                    composable("history") { with(HistoryDestination(nav)) { invoke(it) } }
                }
            }
        }
    }
}
