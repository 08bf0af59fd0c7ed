/*
 * Checks that a thing sent by a cigo:cosa link is offered and taken into cosas.json with its
 * events merged once, and that a contact survives a cigo:persona link. MainActivity.agendaKeep is
 * then driven through its state holders to show when it refuses a known address and when it
 * replaces the entry. The activity comes from Wallets.fresh without the chain.
 */
package app.jalvenex.aura

import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Things given by link and taken in, and contacts by link and MainActivity.agendaKeep. */
@RunWith(RobolectricTestRunner::class)
class CosasAgendaTest {
    private val activity = Wallets.fresh()

    @Test
    fun linkedThingIsTakenInWithItsEventsMergedOnce() {
        val file = File(activity.filesDir, "cosas.json")
        val mine = Cosa("c1", "Reloj", "de bolsillo", "0xaa", "", 100, hechos = listOf(Hecho(100, "Conmigo", "Alta", "0xaa", "")))
        saveThings(file, listOf(mine))
        val hecho = Hecho(200, estadoLegible("entregada"), "Regalo", "0xbb", "")
        // Text after the prefix that is not JSON is refused and offers nothing.
        assertFalse(offerThing(activity, "cigo:cosa:no-es-json"))
        offerThing(activity, cosaLink(withHecho(mine, hecho)))
        val offered = activity.offeredThing!!
        // The offer sets offeredThing and raises incomingBarter to 1.
        assertEquals(1, activity.incomingBarter)
        takeThing(file, offered)
        // Taking the same offer twice leaves a single thing with each event once, and its owner
        // becomes 0xbb, the owner on the new event.
        val twice = takeThing(file, offered).single()
        assertEquals(listOf("Conmigo", "Entregada"), twice.hechos.map { it.status })
        assertEquals("0xbb", twice.owner)
    }

    @Test
    fun contactRoundTripsByLinkAndAgendaKeepReplacesTheSameAddress() {
        val file = File(activity.filesDir, "agenda.json")
        val ana = Contacto("Ana", "0x" + "ab".repeat(20), "did:jalvenex:hardhat:0xAB", "Carpintera", listOf("Correo" to "ana@example.org"))
        assertEquals(ana, personaFrom(personaLink(ana)))
        // A link whose payload cannot be read gives null.
        assertNull(personaFrom("cigo:persona:" + "x"))
        val rows = mutableStateOf(emptyList<Contacto>())
        // Each state starts away from its reset value so the reset is visible.
        val writing = mutableStateOf(true); val edit = mutableStateOf(ana.address); val sharing = mutableStateOf(true); val note = mutableStateOf("")
        MainActivity.agendaKeep(file, rows, writing, edit, sharing, note, ana, false)
        assertEquals(listOf(false, "", false), listOf(writing.value, edit.value, sharing.value))
        // Same address with its hex letters in upper case.
        val renamed = ana.copy(name = "Ana María", address = ana.address.uppercase().replace("0X", "0x"))
        MainActivity.agendaKeep(file, rows, writing, edit, sharing, note, renamed, false)
        // With the last argument false, a contact at an address already kept is refused with a
        // note, so the match ignores case.
        assertEquals("Ana ya está en tu agenda.", note.value)
        // With true, the kept entry is replaced, leaving only the renamed contact.
        MainActivity.agendaKeep(file, rows, writing, edit, sharing, note, renamed, true)
        assertEquals(listOf(renamed), loadContacts(file))
        // The Correo channel appears on the public card as CanalTipo.CORREO.
        assertEquals(listOf(CanalTipo.CORREO), fichaPublica(renamed).canales.map { it.tipo })
    }
}
