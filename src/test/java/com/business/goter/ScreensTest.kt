/*
 * Walks the other screens as a signed-in retailer, each test starting from a fresh launch and
 * signIn. Several tests first make a payment through AppTest helpers, because history, earnings,
 * notifications and complaints show what the StubServer records for payments. top reads a node's
 * on-screen position so ordering can be checked, not just presence.
 */
package com.business.goter

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {
    /**
     * Distance of the node's top edge from the root; a smaller value is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    @Test fun dmtSendsMoneyFromTheWallet() {
        launch()
        signIn()
        click("DMT")
        type("Account number", "001122334455")
        // A lower-case IFSC is accepted; the transfer goes through.
        type("IFSC", "sbin0001234")
        type("Beneficiary name", "Meera Nair")
        // Send money stays disabled until the amount is filled in.
        rule.onNode(hasText("Send money") and hasClickAction()).assertIsNotEnabled()
        type("Amount", "1000")
        click("Send money")
        waitFor("Transfer sent")
        // 5000.00 - 1000 + 5.00 commission = 4005.00.
        waitFor("balance ₹4005.00", substring = true)
    }

    @Test fun historyListsTransactionsNewestFirst() {
        launch()
        signIn()
        click("DMT")
        type("Account number", "001122334455")
        type("IFSC", "SBIN0001234")
        type("Beneficiary name", "Meera Nair")
        type("Amount", "1000")
        click("Send money")
        waitFor("Transfer sent")
        // Back from the transfer result returns to home, which recharge needs.
        back()
        recharge("9123456789", "199")
        click("History")
        waitFor("Mobile · 9123456789", substring = true)
        waitFor("dmt · 001122334455", substring = true)
        // The recharge came after the transfer, so it must be listed above it.
        assertTrue(top("Mobile · 9123456789") < top("dmt · 001122334455"))
    }

    @Test fun earningsAndCommissionRates() {
        launch()
        signIn()
        recharge("9123456789", "199")
        click("Earnings")
        waitFor("Total commission")
        // 199 at the 2.0% mobile rate: 199 × 0.02 = 3.98.
        waitFor("₹3.98")
        back()
        click("Commission")
        waitFor("Mobile")
        waitFor("2.0%")
    }

    @Test fun referralSharesTheCodeAndDownlineListsWhoUsedIt() {
        launch()
        click("Create an account")
        type("Full name", "Ravi Stores")
        type("Mobile number", "9123456780")
        type("Password", "ravi@123")
        type("4-digit PIN", "4321")
        // Typed in lower case; the StubServer upper-cases it and finds the seeded retailer's code
        // ASHA10.
        type("Referral code (optional)", "asha10")
        click("Create account")
        waitFor("Hello, Ravi Stores")
        click("Logout")
        // After logout the number field still holds the new account's number, so it serves as the
        // hint to swap in the seeded one.
        type("9123456780", "9876543210")
        signIn()
        click("Referral")
        waitFor("ASHA10")
        click("Share code")
        var shared: Intent? = null
        // The share goes out as a chooser, and the intent being shared is inside its EXTRA_INTENT.
        scenario.onActivity { shared = shadowOf(it).nextStartedActivity }
        val text = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Goter") && text.contains("ASHA10"))
        back()
        click("Downline")
        waitFor("Ravi Stores")
    }

    @Test fun notificationsListTheServersEvents() {
        launch()
        signIn()
        recharge("9123456789", "199")
        click("Notifications")
        waitFor("Payment successful", substring = true)
        // The "New device" entry comes from the OTP step inside signIn.
        waitFor("New device", substring = true)
    }

    @Test fun contactShowsSupportAndLegalPages() {
        launch()
        signIn()
        click("Contact")
        waitFor("+91 80 4000 1234")
        waitFor("support@goter.example")
        click("Terms of use")
        waitFor("Payments are made", substring = true)
        back()
        click("Privacy policy")
        waitFor("We keep your name", substring = true)
    }

    @Test fun profileShowsDetailsAndOpensItsEditRows() {
        launch()
        signIn()
        click("Profile")
        waitFor("Asha Retail")
        waitFor("ASHA10")
        click("KYC details")
        waitFor("KYC verification")
        back()
        click("Change password")
        waitFor("Send OTP")
    }

    @Test fun kycSubmitsPanAndAadhaar() {
        launch()
        signIn()
        click("KYC")
        waitFor("Not submitted")
        // The StubServer accepts only an upper-case PAN, so reaching "Under review" shows the
        // lower-case entry was upper-cased before sending.
        type("PAN", "abcde1234f")
        // Submit stays disabled until the Aadhaar number is filled in as well.
        rule.onNode(hasText("Submit") and hasClickAction()).assertIsNotEnabled()
        type("Aadhaar number", "123412341234")
        click("Submit")
        waitFor("Under review")
    }

    @Test fun complaintsRaiseOneForATransaction() {
        launch()
        signIn()
        recharge("9123456789", "199")
        click("Complaints")
        // The StubServer's counter starts at 1000 and this recharge is the first number it hands
        // out, so its id is TXN1001.
        type("Transaction ID", "TXN1001")
        type("What went wrong", "Not credited")
        click("Raise complaint")
        waitFor("· TXN1001", substring = true)
        waitFor("Open")
    }
}
