/*
 * Checks home and the wallet against the StubServer's seeded balance of ₹5000.00. Every home tile
 * must open its screen and return on back. Add money must change nothing until the test sets
 * server.gatewayPays. A recharge must take the amount less commission from the wallet, and a DTH
 * amount above the balance must be refused.
 */
package com.business.goter

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Test

class WalletTest : AppTest() {
    @Test fun everyHomeTileOpensItsScreenAndBackReturns() {
        launch()
        signIn()
        waitFor("Hello, Asha Retail")
        waitFor("Electricity")
        mapOf(
            "Mobile" to "Mobile recharge", "DTH" to "DTH recharge", "Electricity" to "Electricity bill",
            "Water" to "Water bill", "Gas" to "Gas bill", "DMT" to "Money transfer", "Wallet" to "My wallet",
            "History" to "Transaction history", "Commission" to "Commission rates", "Earnings" to "My earnings",
            "Downline" to "My downline", "Referral" to "Refer and earn", "KYC" to "KYC verification",
            "Complaints" to "My complaints", "Notifications" to "Notifications", "Contact" to "Contact us",
            "Profile" to "Profile",
        ).forEach { (tile, title) ->
            click(tile)
            // Without waiting for home to go first, titles that equal their tile's text, such as
            // "Profile", would match on home itself.
            until { !has("Wallet balance") }
            waitFor(title)
            back()
            waitFor("Wallet balance")
        }
    }

    @Test fun addMoneyIsUnpaidUntilTheGatewayPays() {
        launch()
        signIn()
        click("Wallet")
        waitFor("₹5000.00")
        click("Add money")
        // The matcher is evaluated again at each assert, so one handle serves both checks.
        val next = rule.onNode(hasText("Continue") and hasClickAction())
        waitFor("Continue")
        next.assertIsNotEnabled()
        // Zero still leaves Continue disabled.
        type("Amount", "0")
        next.assertIsNotEnabled()
        // The field now shows "0", which serves as the hint.
        type("0", "500")
        click("Continue")
        click("Pay ₹500.00")
        waitFor("Payment not completed")
        click("Done")
        waitFor("Wallet balance")
        waitFor("₹5000.00")
        // The StubServer reads this flag on each add-money request, so only the second attempt
        // credits the wallet.
        server.gatewayPays = true
        click("Wallet")
        click("Add money")
        type("Amount", "500")
        click("Continue")
        click("Pay ₹500.00")
        waitFor("Payment successful")
        waitFor("Balance ₹5500.00")
        click("Done")
        waitFor("Wallet balance")
        waitFor("₹5500.00")
    }

    @Test fun rechargePaysFromTheWalletAndRefusesMoreThanTheBalance() {
        launch()
        signIn()
        click("Mobile")
        type("Mobile number", "9123456789")
        type("Amount", "199")
        click("Proceed")
        waitFor("Confirm payment")
        waitFor("9123456789")
        waitFor("₹199.00")
        click("Pay from wallet")
        waitFor("Payment successful")
        waitFor("TXN", substring = true)
        click("Done")
        waitFor("Wallet balance")
        // 5000.00 - 199 + 3.98 commission = 4804.98.
        waitFor("₹4804.98")
        click("DTH")
        type("Subscriber ID", "30012345")
        // 9999 is more than the 4804.98 left, so the payment is refused.
        type("Amount", "9999")
        click("Proceed")
        click("Pay from wallet")
        waitFor("Insufficient wallet balance")
    }
}
