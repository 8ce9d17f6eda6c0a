/*
 * Base for the app tests. Each test instance gets its own StubServer, and a @Before step points
 * the app's stored base URL at it before any launch. Tests then call launch and drive the UI by
 * visible text through until, waitFor, click and type. Each of these polls the semantics tree
 * while idling the main looper. signIn expects the login screen and recharge expects home, and
 * both end on home. @After closes the activity, if one started, and then the server.
 */
package com.business.goter

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs MainActivity against an in-process stand-in server, as a user would drive it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule because ActivityScenario, not the rule, starts the activity, so each test
     * chooses when to launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test method, so every test starts with freshly seeded users,
     * balances and transactions.
     */
    val server = StubServer()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun pointAppAtServer() {
        // Robolectric makes a new Application per test; the factory's singleton would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // clear() drops any keys already stored under "goter" before the URL is written. commit()
        // writes synchronously, so the value is in place before launch reads it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("goter", Context.MODE_PRIVATE)
            .edit().clear().putString("api_base_url", server.url).commit()
    }

    @After fun stop() {
        // A test can fail before it ever launches, and closing an uninitialised scenario would
        // throw.
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    fun launch() {
        // Relaunching closes the running activity first, so a test can restart the app and see
        // what it does with stored settings.
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for [condition]; on a timeout the screen's tree is printed to tell what showed instead. */
    fun until(condition: () -> Boolean) = try {
        // Each poll runs the main looper's pending work, so results posted back to the main thread
        // land before the condition is checked again.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(100))
        throw e
    }

    /**
     * The unmerged tree lets text inside merged nodes, such as a button's label, match on its own.
     */
    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = until { has(text, substring) }

    fun click(text: String) {
        waitFor(text)
        // Adding hasClickAction skips plain text with the same words, such as a screen title, and
        // onFirst takes the first match when several remain.
        val node = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // performScrollTo throws when the node is not inside a scrolling container, and that
        // failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Types into the empty text field that shows [hint]. */
    fun type(hint: String, value: String) {
        // The hint may sit on the field or on a child placeholder. Once a field holds text, tests
        // pass that text as the hint to retype it, as in type("nope", "retail@123").
        val fields = rule.onAllNodes(hasSetTextAction() and (hasText(hint) or hasAnyDescendant(hasText(hint))), useUnmergedTree = true)
        until { fields.fetchSemanticsNodes().isNotEmpty() }
        fields.onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    }

    /** Presses back; true when that closes the app. */
    fun back(): Boolean {
        var closed = false
        // isFinishing becomes true only when no screen handled back and the activity finished.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); closed = it.isFinishing }
        return closed
    }

    /** Signs in from the login screen as the seeded retailer, answering the new-device OTP. */
    fun signIn(mobile: String = "9876543210", password: String = "retail@123") {
        waitFor("Welcome back")
        // The number placeholder shows only while the field is empty. Otherwise the field keeps
        // the number that was there before, and callers that need another account replace it
        // first.
        if (has("10-digit number")) type("10-digit number", mobile)
        type("Password", password)
        click("Sign in")
        // A known device goes straight to home, and a new one is asked for an OTP first.
        until { has("Wallet balance") || has("Phone verification") }
        if (has("Phone verification")) {
            // The StubServer accepts only this code.
            type("OTP", "123456")
            click("Verify")
        }
        waitFor("Wallet balance")
    }

    /** A mobile recharge from home, back to home. */
    fun recharge(number: String, amount: String) {
        // Starts from home, because it opens the Mobile tile there.
        click("Mobile")
        type("Mobile number", number)
        type("Amount", amount)
        click("Proceed")
        click("Pay from wallet")
        waitFor("Payment successful")
        click("Done")
        waitFor("Wallet balance")
    }
}
