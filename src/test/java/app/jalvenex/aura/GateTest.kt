/*
 * Drives the real start screen and gate through Compose: the splash text, then import of a private
 * key or a phrase, then a choice of password or PIN, lock and unlock. Each step waits for a text
 * with waitFor before it acts. The resulting identity and in-memory secrets are then checked on
 * the activity. secrets is set only while unlocked, and identity stays null when the password is
 * refused.
 */
package app.jalvenex.aura

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start and the gate, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, where the PIN pad fits
class GateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A fixed key whose imported address is asserted below.
     */
    private val key = "0x4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"

    private fun importKey(password: String) {
        // The first Importar opens the import screen, and the second submits the key.
        rule.onNodeWithText("Importar").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(key)
        rule.onNodeWithText("Importar").performClick()
        rule.waitFor("Elige una contraseña")
        rule.onNode(hasSetTextAction()).performTextInput(password)
        rule.onNodeWithText("Listo").performClick()
    }

    @Test
    fun opensThenGateImportsLocksAndUnlocks() {
        // With the clock stopped, the splash text is still showing; restarting the clock lets the
        // start screen follow.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Tu ecosistema de negocios").assertExists()
        rule.mainClock.autoAdvance = true
        rule.waitFor("Crear identidad")
        importKey("correcto horse 9")
        rule.waitFor("Bloquear")
        val address = rule.activity.wallet.identity?.address
        assertEquals("0x2c7536e3605d9c16a7a3d7b1898e529396a65c23", address?.lowercase())
        assertNotNull(rule.activity.secrets)
        rule.onNodeWithText("Bloquear").performClick()
        rule.waitFor("Abre tu identidad")
        // Locking drops the decrypted secrets from memory.
        assertNull(rule.activity.secrets)

        rule.onNode(hasSetTextAction()).performTextInput("otra cosa 1")
        rule.onNodeWithText("Listo").performClick()
        // A wrong password leaves the wallet locked, with no secrets.
        rule.waitFor("Contraseña incorrecta")
        assertNull(rule.activity.secrets)

        rule.onNode(hasSetTextAction()).performTextInput("correcto horse 9")
        rule.onNodeWithText("Listo").performClick()
        rule.waitFor("Bloquear")
        assertEquals(key, rule.activity.secrets?.privateKey)
    }

    @Test
    fun importsAPhraseWithAPinAndOpensWithIt() {
        rule.waitFor("Crear identidad")
        rule.onNodeWithText("Importar").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(NativeCryptoTest.PHRASE)
        rule.onNodeWithText("Importar").performClick()
        rule.waitFor("Usar PIN")
        rule.onNodeWithText("Usar PIN").performClick()
        // Taps the keypad digit by digit, finding each button by its text.
        fun pin(code: String) = code.forEach { rule.onNodeWithText(it.toString()).performClick() }
        pin("1357")
        rule.onNodeWithText("→").performClick()
        rule.waitFor("Bloquear")
        val identity = rule.activity.wallet.identity!!
        // A phrase import gives both an sr25519 and an ed25519 address.
        assertEquals("5DfhGyQdFobKM8NsWvEeAKk5EQQgYe9AydgJ7rMB6E1EqRzV", identity.sr25519Address)
        assertEquals("5DFJF7tY4bpbpcKPJcBTQaKuCDEPCpiz8TRjpmLeTtweqmXL", identity.ed25519Address)
        assertEquals("pin", rule.activity.wallet.settings.secretKind)
        rule.onNodeWithText("Bloquear").performClick()
        // With a PIN, the gate shows "Abre Aura", and the four digits alone open it, with no →
        // tap.
        rule.waitFor("Abre Aura")
        pin("1357")
        rule.waitFor("Bloquear")
        assertEquals(NativeCryptoTest.PHRASE, rule.activity.secrets?.mnemonic)
    }

    @Test
    fun weakPasswordIsRefusedWithItsRule() {
        rule.waitFor("Crear identidad")
        importKey("1234567890")
        // Ten digits as a password are refused with a hint to mix in letters or choose a PIN, and
        // no identity is saved.
        rule.waitFor("Mezcla letras, o elige PIN")
        assertNull(rule.activity.wallet.identity)
    }
}
