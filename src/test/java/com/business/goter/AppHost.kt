/*
 * Prints the splash and then the login screen as semantics trees. The main clock is held first so
 * the splash stays up long enough to print, and is then released so the app can move on to login.
 */
package com.business.goter

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The start command (`mvn test -Dtest=AppHost`): Robolectric hosts the real MainActivity against
 * the stand-in server of stubs/, and each screen it shows is printed as its semantics tree.
 * Not a test: surefire's default run leaves it out.
 */
class AppHost : AppTest() {
    private fun show(screen: String) =
        println("── $screen ──\n" + rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(100))

    @Test fun start() {
        rule.mainClock.autoAdvance = false
        launch()
        until { has("Goter") }
        show("splash")
        rule.mainClock.autoAdvance = true
        waitFor("Welcome back")
        show("login")
    }
}
