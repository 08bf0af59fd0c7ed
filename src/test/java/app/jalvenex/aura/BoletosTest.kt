/*
 * Tests the ticket layer against the local chain without the UI. Organizer and buyer wallets from
 * Wallets.fresh send announce, buy, cancel and follow calls to BOLETOS, and loadAnunciados and
 * loadBoletos read the results back. The door flow signs a token with tokenBoleto, checks it with
 * revisarPresentacion and marks entry with ejecutarPuerta, which reports through mutable states.
 * Other tests check that restarting ReceptorBoleto closes a connection still being read, that
 * rearmarAvisos schedules show alarms whose receiver posts once, and that vigilarCadena announces
 * a followed organizer's new show once.
 */
package app.jalvenex.aura

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.jalvenex.aura.protocol.EthRpc
import app.jalvenex.aura.protocol.address
import app.jalvenex.aura.protocol.encode
import app.jalvenex.aura.protocol.u256
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.web3j.abi.datatypes.Bool
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint64
import org.web3j.abi.datatypes.generated.Uint8

/** Tickets, the door, shows and reminders on the local chain, through the app's ticket layer. */
@RunWith(RobolectricTestRunner::class)
class BoletosTest {
    /**
     * A getter, so each use builds an EthRpc on the current sync URL.
     */
    private val rpc get() = EthRpc(LocalChain.sync.getString("rpcUrl"))
    /**
     * This is 10^15 in wei. The same value is the announced price in anunciar and the value sent
     * by comprar, so a buy pays exactly the price.
     */
    private val price = "1000000000000000"
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The show alarms (AuraApp also arms the chain watch's tick). */
    private fun avisos() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == "app.jalvenex.aura.AVISO_FUNCION" }

    private fun send(w: MainActivity, data: String, value: String = "0") =
        w.runAction("wallet.send", JSONObject().put("to", BOLETOS).put("data", data).put("value", value))

    private fun anunciar(org: MainActivity, title: String): Long {
        // Three days ahead in epoch seconds: now plus 3 × 86400 = 259200.
        val closes = System.currentTimeMillis() / 1000 + 3 * 86400
        send(org, encode("anunciar", listOf(Utf8String(title), Utf8String("Foro Sol"), Utf8String("sábado 20:00"),
            u256(BigInteger.valueOf(500)), u256(BigInteger(price)), Uint64(0), Uint64(closes), u256(BigInteger.TEN),
            Uint8(80), Utf8String(""))))
        // The last entry with this title is taken, so the newest matching show wins even if the
        // chain holds earlier ones.
        return loadAnunciados(rpc).last { it.title == title }.eventId
    }

    private fun comprar(buyer: MainActivity, eventId: Long): Boleto {
        send(buyer, encode("comprar", listOf(u256(BigInteger.valueOf(eventId)))), price)
        // single() relies on the fresh buyer holding exactly one ticket.
        return loadBoletos(rpc, buyer.wallet.identity!!.address).single()
    }

    @Test
    fun boughtTicketIsLoadedAndItsTokenNamesIt() {
        val org = Wallets.fresh(chain = true)
        val buyer = Wallets.fresh(chain = true)
        val eventId = anunciar(org, "Noche de cumbia")
        val b = comprar(buyer, eventId)
        assertEquals(eventId, b.eventId)
        assertEquals("Noche de cumbia", b.title)
        assertTrue(org.wallet.identity!!.address.equals(b.organizer, true))
        // The token is signed with the buyer's key, and parsePresentacion recovers the event and
        // pass ids from it.
        val pres = parsePresentacion(tokenBoleto(buyer.secrets!!.privateKey, b))!!
        assertEquals(eventId to b.passId, pres.eventId to pres.passId)
    }

    @Test
    fun doorAdmitsATicketOnceAndRefusesOthers() {
        val org = Wallets.fresh(chain = true)
        val buyer = Wallets.fresh(chain = true)
        val b = comprar(buyer, anunciar(org, "Rock en la plaza"))
        val door = org.wallet.identity!!.address
        val token = tokenBoleto(buyer.secrets!!.privateKey, b)
        // With the buyer's own address checked as the door, the answer is that the ticket belongs
        // to another show.
        assertEquals("Este boleto es de otra función.", revisarPresentacion(rpc, buyer.wallet.identity!!.address, token).note)
        // A token for the buyer's ticket but signed with the organizer's key fails the signature
        // check.
        val forged = revisarPresentacion(rpc, door, tokenBoleto(org.secrets!!.privateKey, b))
        assertFalse(forged.ok)
        assertEquals("La firma del boleto no es válida o ya venció.", forged.note)

        // Adapts send to the callback shape that ejecutarPuerta takes: a success hands the result
        // text to onDone, and a failure hands the exception message to onStatus.
        val onSend: (String, BigInteger, String, (String) -> Unit, (String) -> Unit) -> Unit = { data, value, _, onStatus, onDone ->
            runCatching { send(org, data, value.toString()) }.onSuccess { onDone(it.toString()) }.onFailure { onStatus(it.message.orEmpty()) }
        }
        val lista = mutableStateOf<PuertaLista?>(null)
        val note = mutableStateOf<String?>(null)
        // The phase starts as "marking". A first entry ends in "done", and a ticket that already
        // entered ends in "idle".
        val phase = mutableStateOf("marking")
        runBlocking { ejecutarPuerta(onSend, LocalChain.sync.getString("rpcUrl"), door, token, lista, note, phase) }
        assertEquals("done", phase.value)
        assertTrue(lista.value!!.ok)
        // The entry is recorded on chain: reloading the buyer's tickets shows entro as true.
        assertTrue(loadBoletos(rpc, buyer.wallet.identity!!.address).single().entro)

        // The phase is reset so that the second pass starts from the same state as the first.
        phase.value = "marking"
        runBlocking { ejecutarPuerta(onSend, LocalChain.sync.getString("rpcUrl"), door, token, lista, note, phase) }
        assertEquals("idle", phase.value)
        assertTrue(lista.value!!.yaEntro)
        assertEquals("Este boleto ya entró.", note.value)
    }

    @Test
    fun doorReaderStartedAgainMidReadClosesTheConnectionItWasReading() {
        // Granting scan and connect permissions and enabling the adapter lets start open a scan on
        // the shadow scanner.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val receptor = ReceptorBoleto(context)
        receptor.start({}, {})
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(device, null, -50, 0))
        val reading = shadowOf(device).bluetoothGatts.single()
        // Starting again while that connection is open must close it.
        receptor.start({}, {})
        assertTrue(shadowOf(reading).isClosed)
        receptor.stop()
    }

    @Test
    fun cancelledShowsTicketGetsNoReminder() {
        val org = Wallets.fresh(chain = true)
        val buyer = Wallets.fresh(chain = true)
        val b = comprar(buyer, anunciar(org, "Función cancelada"))
        send(org, encode("cancelar", listOf(u256(BigInteger.valueOf(b.eventId)))))
        val cancelled = loadBoletos(rpc, buyer.wallet.identity!!.address)
        assertTrue(cancelled.single().cancelled)
        // With the show cancelled and no followed shows passed in, nothing is armed.
        rearmarAvisos(context, cancelled, emptyList())
        assertEquals(0, avisos().size)
    }

    @Test
    fun remindersAreOnePerShowAndKindAndPostOnce() {
        // Closes three days ahead at 20:00 in Mexico City: a "dia" notice at 9:00 and a "pronto" one at 18:00.
        val closes = java.time.LocalDate.now(java.time.ZoneId.of("America/Mexico_City")).plusDays(3).atTime(20, 0)
            .atZone(java.time.ZoneId.of("America/Mexico_City")).toEpochSecond()
        // The ticket and the followed show both carry 7 and the same close time.
        val b = Boleto(1, 7, "Jazz", "Teatro", "20:00", closes, false, false)
        rearmarAvisos(context, listOf(b), listOf(AvisoShow(7, "Jazz", "Teatro", closes, "20:00")))
        // Rearming again without the show list still leaves exactly two alarms, so a repeat call
        // doesn't duplicate them.
        rearmarAvisos(context, listOf(b), emptyList())
        assertEquals(2, avisos().size)

        val intent = shadowOf(avisos().first().operation).savedIntent
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        AvisoFuncionReceiver().onReceive(context, intent)
        // The same intent is delivered twice but yields one notification, whose text starts with
        // the show title.
        AvisoFuncionReceiver().onReceive(context, intent)
        assertEquals(1, nm.allNotifications.size)
        assertTrue(nm.allNotifications.single().extras.getString("android.text")!!.startsWith("Jazz"))
    }

    @Test
    fun followedOrganizersNewShowIsAnnouncedOnceByTheChainWatch() {
        val org = Wallets.fresh(chain = true)
        val fan = Wallets.fresh(chain = true)
        // The fan follows the organizer, with Bool(true), before the show is announced.
        send(fan, encode("seguir", listOf(address(org.wallet.identity!!.address), Bool(true))))
        anunciar(org, "Estreno seguido")
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // One pass posts a single "title · venue · time" notification and records the show in the
        // organizer's avisos file.
        vigilarCadena(context)
        assertEquals(listOf("Estreno seguido · Foro Sol · sábado 20:00"),
            shadowOf(nm).allNotifications.map { it.extras.getString("android.text") })
        assertEquals("Estreno seguido", readAvisos(avisosFile(context, org.wallet.identity!!.address)).single().title)
        // After the notifications are cleared, a second pass posts nothing, so a show already seen
        // is not announced again.
        nm.cancelAll()
        vigilarCadena(context)
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }
}
