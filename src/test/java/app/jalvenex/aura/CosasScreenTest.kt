/*
 * Drives the Cosas screen through Compose test nodes on a wallet opened from a fixed imported key.
 * A bad cigo:cosa link is refused, a good one is offered and declined, and then a thing is created
 * and given a second event. The result is read from cosas.json rather than the screen, so event
 * order and the thing's status are checked as stored.
 */
package app.jalvenex.aura

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.encryptSecrets
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A thing and its events, through the Cosas screen as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class CosasScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openWallet() {
        // A fixed private key on hardhat gives the same wallet on every run.
        val id = importPrivateKey("0x41722a621b64a7d76e3b1e1648d6c78fd7457b50260fd9d158f37c8ffd9ebfb4", "hardhat")
        // The identity is saved on the activity's thread, its secrets encrypted under
        // Wallets.PASSWORD.
        rule.activityRule.scenario.onActivity { it.saveIdentity(id.public, encryptSecrets(id.secrets, Wallets.PASSWORD), id.secrets, Wallets.PASSWORD, 0) }
    }

    @Test
    fun thingSavedWithTwoEventsLoadsBackInOrder() {
        openWallet()
        // The Bloquear button shows once the wallet is open.
        rule.waitFor("Bloquear")
        rule.onNodeWithText("Cosas").performScrollTo().performClick()
        rule.onNodeWithText("Link cigo:cosa:").performTextInput("cigo:cosa:no-es-json")
        rule.onNodeWithText("Recibir por link").performClick()
        rule.waitFor("Ese link no es una cosa.")
        // The field is found by the text typed into it and cleared before the valid link goes in.
        rule.onNodeWithText("cigo:cosa:no-es-json").performTextClearance()
        rule.onNodeWithText("Link cigo:cosa:").performTextInput(cosaLink(Cosa("c9", "Reloj", "", "0xbb", "", 100)))
        rule.onNodeWithText("Recibir por link").performClick()
        rule.waitFor("Te ofrecen")
        // The error from the bad link is gone once the good one is read.
        assertTrue(rule.onAllNodes(hasText("Ese link no es una cosa.")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("No, gracias").performClick()
        rule.onNodeWithText("Agregar una cosa").performClick()
        // The first editable field on the new-thing form takes the name.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Bicicleta")
        rule.onNodeWithText("Guardar cosa").performClick()
        rule.onNodeWithText("Bicicleta").performClick()
        rule.onNodeWithText("En servicio").performScrollTo().performClick()
        // The status chip sets the event's status, and the first editable field now holds its
        // note.
        rule.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("Cambio de cadena")
        rule.onNodeWithText("Anotar").performScrollTo().performClick()
        rule.waitForIdle()
        val thing = loadThings(File(rule.activity.filesDir, "cosas.json")).single()
        // A new thing starts with a Conmigo event noted Alta, and Anotar appends the next one
        // after it.
        assertEquals(listOf("Conmigo" to "Alta", "En servicio" to "Cambio de cadena"), thing.hechos.map { it.status to it.note })
        // The thing's status follows its latest event.
        assertEquals("En servicio", thing.status)
    }
}
