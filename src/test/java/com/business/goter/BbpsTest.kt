/*
 * Bill payment flows run against the StubServer's seeded billers and bills. pickBiller signs in
 * and then goes from a category tile through the biller search to one biller. The tests cover a
 * fetched bill with a fixed amount, a biller without fetch whose amount is typed, and the state,
 * district and dealer pickers of HP Gas.
 */
package com.business.goter

import org.junit.Assert.assertFalse
import org.junit.Test

class BbpsTest : AppTest() {
    private fun pickBiller(category: String, search: String, biller: String) {
        launch()
        signIn()
        click(category)
        click("Select biller")
        type("Search biller", search)
        click(biller)
    }

    @Test fun fetchedBillIsPaidFromTheWallet() {
        pickBiller("Electricity", "metro", "Metro Power")
        // The field keeps digits only: the next step finds it as "1234567890".
        type("Consumer number", "12-3456 7890")
        click("Fetch bill")
        waitFor("Pay by the due date to avoid a late fee.")
        click("OK")
        waitFor("R. Sharma")
        waitFor("Bill amount (fixed)")
        // Changing the number must clear the fetched bill's details.
        type("1234567890", "1234567899")
        assertFalse(has("R. Sharma"))
        click("Fetch bill")
        waitFor("No bill found for this number")
        type("1234567899", "1234567890")
        click("Fetch bill")
        click("OK")
        click("Proceed")
        waitFor("Metro Power")
        waitFor("₹1240.00")
        click("Pay from wallet")
        waitFor("Payment successful")
        click("Done")
        // 5000.00 - 1240.00 + 12.40 commission = 3772.40, which makes the commission 1% here.
        waitFor("₹3772.40")
    }

    @Test fun secondInputShowsAndNoFetchBillerTakesATypedAmount() {
        pickBiller("Electricity", "rural", "Rural Power Co-op")
        type("Account ID", "RP-77")
        // The letter is dropped: the confirm screen shows 4455.
        type("Meter number", "44a55")
        // This biller has no fetch step, so the amount is typed by hand.
        assertFalse(has("Fetch bill"))
        type("Enter amount", "300")
        click("Proceed")
        waitFor("Confirm payment")
        waitFor("4455")
        waitFor("₹300.00")
    }

    @Test fun hpGasPicksStateDistrictAndDealer() {
        pickBiller("Gas", "hp", "HP Gas")
        type("Consumer number", "778899")
        click("Select state")
        click("Maharashtra  ·  MH")
        click("Select district")
        click("Pune  ·  PUN")
        click("Select dealer")
        click("Ram Gas  ·  12345")
        waitFor("Ram Gas  ·  12345")
        click("Fetch bill")
        waitFor("S. Patil")
        click("Proceed")
        click("Pay from wallet")
        waitFor("Payment successful")
    }
}
