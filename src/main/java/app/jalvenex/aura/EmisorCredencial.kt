/*
 * Runs a Bluetooth LE GATT server that advertises one service, takes a challenge written by the
 * connected peer and serves the answer back through reads. publish opens the server and adds the
 * service, and advertising starts from onServiceAdded. If advertising fails, it is retried once
 * without manufacturer data. Each complete challenge write goes to accept, which either marks a
 * read window or resets the per-kind cursors and stores new head and show bytes taken from
 * DoorSession. Read requests then hand out pieces through pedazo, and a 20-second watchdog is
 * cancelled by any read that returns bytes. A separate notification path (avisar, sendAll,
 * empujar) pushes the same data in MTU-sized blocks.
 */
package app.jalvenex.aura

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.io.File
import kotlin.math.min

/**
 * Lado que acredita. Anuncia el servicio de acceso y responde al puesto.
 *
 * El puesto escribe el reto; aquí se contesta y la respuesta se devuelve por
 * lectura, en pedazos de veinte bytes que el puesto lee hasta terminar.
 */
class EmisorCredencial(context: Context, private val onRead: () -> Unit) {

    /**
     * The application context backs the system service lookup, openGattServer and the log file
     * path.
     */
    private val appContext = context.applicationContext
    /**
     * Status callbacks, onRead, log file writes and the watchdog are all posted to this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * May be null, so every use goes through a safe call.
     */
    private val manager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * publish closes and replaces this server each time it opens one, and stop sets it back to
     * null.
     */
    private var server: BluetoothGattServer? = null
    /**
     * Becomes true in onStartSuccess. Together with opening, it makes publish return early.
     */
    private var advertising = false
    /**
     * Set by publish and cleared when advertising succeeds or fails, or when the server cannot be
     * opened or the service is not added.
     */
    private var opening = false
    /**
     * Set by a non-empty head read at offset 0 and cleared on connect and on stop. It decides
     * which status message a disconnect posts.
     */
    private var delivered = false
    /**
     * Last connected device. accept starts the watchdog only while this is non-null.
     */
    private var peer: BluetoothDevice? = null
    private var pullWatch: Runnable? = null
    /**
     * Holds the prepared-write buffer for each device address until onExecuteWrite or a plain
     * write consumes it.
     */
    private val prepared = mutableMapOf<String, ByteArray>()
    /**
     * Negotiated MTU for each device address. When it is absent, reads assume 23 and sendAll also
     * assumes 23.
     */
    private val mtus = mutableMapOf<String, Int>()
    /**
     * Replaced on every publish call, even when publish then returns early.
     */
    private var onStatus: (String) -> Unit = {}

    /**
     * Starts as the single byte 0x82. accept and both write failure handlers reset head to that
     * same byte.
     */
    @Volatile private var head: ByteArray = byteArrayOf(0x82.toByte())
    /**
     * Starts as the single byte 0xff, which is -1 as a signed byte, so empujar skips sending show
     * until accept replaces it.
     */
    @Volatile private var show: ByteArray = byteArrayOf(0xff.toByte())

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settings: AdvertiseSettings) {
            advertising = true
            opening = false
            trace("anuncio listo")
            main.post {
                onStatus("Anunciando. El puesto ya puede oír este teléfono.")
            }
        }

        override fun onStartFailure(errorCode: Int) {
            // Si falla con datos de fabricante, se reintenta una vez sin ellos.
            if (!plainAdvertise) {
                // The flag is set before the retry, so the second attempt omits manufacturer data
                // and a second failure falls through to the error path below.
                plainAdvertise = true
                startAdvertising()
                return
            }
            advertising = false
            opening = false
            trace("anuncio falló $errorCode")
            main.post { onStatus("No se pudo anunciar.") }
        }
    }

    // Entrega el siguiente pedazo de veinte bytes del tipo pedido. Si el puesto
    // marcó un tramo para ese tipo, se lee desde allí sin mover el cursor.
    private fun pedazo(datos: ByteArray, tipo: Int): ByteArray {
        // A window applies only to reads of its own kind. It stays set until the next accept or a
        // disconnect, so with window kind 4 at 40, every body read returns bytes 40..59 and
        // cursorBody does not move.
        val tramo = if (windowAt != null && windowKind == tipo) windowAt else null
        // An unknown kind (0) always starts at 0 and has no cursor to advance.
        val inicio = tramo ?: when (tipo) {
            3 -> cursorHead
            4 -> cursorBody
            5 -> cursorShow
            else -> 0
        }
        // When the start lies at or past the end, the result is empty and the cursor stays put;
        // the read handler then sends an empty value.
        if (inicio >= datos.size) return ByteArray(0)
        // Example: for 45 bytes with the cursor at 40, fin is 45, five bytes are returned, the
        // cursor becomes 45 and the next read is empty.
        val fin = min(datos.size, inicio + 20)
        // The read handler passes servedAt to DoorSession.noteServed for body reads at offset 0.
        servedAt = inicio
        if (tramo == null) {
            when (tipo) {
                3 -> cursorHead = fin
                4 -> cursorBody = fin
                5 -> cursorShow = fin
            }
        }
        return datos.copyOfRange(inicio, fin)
    }

    // Posición del último pedazo entregado.
    @Volatile private var servedAt = 0
    /**
     * freshService sets these three fields. Only the notification path in empujar reads them.
     */
    private var headChar: BluetoothGattCharacteristic? = null
    private var bodyChar: BluetoothGattCharacteristic? = null
    private var showChar: BluetoothGattCharacteristic? = null

    // Tramo marcado por el puesto: tipo y posición desde donde leer.
    @Volatile private var windowAt: Int? = null
    /**
     * Compared against the read kinds 3, 4 and 5 in pedazo.
     */
    @Volatile private var windowKind = 0

    // Avance de lectura por tipo.
    @Volatile private var cursorHead = 0
    @Volatile private var cursorBody = 0
    @Volatile private var cursorShow = 0

    /**
     * Writes to logcat at once. The file append runs later on the main thread, the file is emptied
     * first once it exceeds 200,000 bytes, and any file error is swallowed.
     */
    private fun trace(linea: String) {
        Log.i("CiGo", linea)
        main.post {
            runCatching {
                val archivo = File(appContext.filesDir, "cigo-ble.log")
                if (archivo.length() > 200_000) archivo.writeText("")
                archivo.appendText("${System.currentTimeMillis()} $linea\n")
            }
        }
    }

    /**
     * Receives the whole assembled challenge value, either from a plain write or from executed
     * prepared writes.
     */
    private fun accept(lectura: ByteArray) {
        // Cuatro bytes que empiezan en 0x01 marcan un tramo; no son un reto.
        if (lectura.size == 4 && lectura[0].toInt() == 0x01) {
            // Example: bytes 01 04 00 28 set windowKind to 4 and windowAt to 40. The position is a
            // big-endian 16-bit value from 0 to 65535.
            windowKind = lectura[1].toInt() and 0xff
            windowAt = ((lectura[2].toInt() and 0xff) shl 8) or
                (lectura[3].toInt() and 0xff)
            trace("tramo tipo=$windowKind en=$windowAt")
            return
        }
        // Cada reto empieza a leer desde cero.
        windowAt = null
        cursorHead = 0; cursorBody = 0; cursorShow = 0
        // A challenge shorter than 16 bytes resets only head. show keeps its previous value, and
        // the cursors are already back at zero.
        if (lectura.size < 16) {
            head = byteArrayOf(0x82.toByte())
            trace("reto corto bytes=${lectura.size}")
            return
        }
        // Bytes after the first 16 are decoded as UTF-8 text. Example: a 20-byte write passes
        // bytes 16..19 as nombre, and an exactly 16-byte write passes an empty string.
        val nombre = if (lectura.size == 16) "" else String(lectura, 16, lectura.size - 16, Charsets.UTF_8)
        val respuesta = DoorSession.answerChallenge(lectura.copyOfRange(0, 16), nombre)
        head = respuesta
        show = DoorSession.showBytes()
        // estado is null for an empty response and is used only in the log line.
        val estado = respuesta.firstOrNull()?.toInt()?.and(0xff)
        trace("reto aceptado estado=$estado cabeza=${respuesta.size}")
        main.post { onStatus("Enviando la credencial.") }
        // The watchdog starts only when the response's first byte is 0 and a peer is connected.
        if (respuesta.isNotEmpty() && respuesta[0].toInt() == 0 && peer != null) {
            iniciarEspera()
            trace("esperando lectura")
        }
    }

    /**
     * Guards confirmStatus between onNotificationSent and esperarConfirm.
     */
    private val confirmLock = Object()
    /**
     * -1 means no confirmation has arrived yet. sendAll resets it before each block.
     */
    @Volatile private var confirmStatus = -1

    private val serverCallback = object : BluetoothGattServerCallback() {

        // publish does not start advertising itself; it begins here once the service is
        // registered.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            trace("servicio agregado status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                opening = false
                main.post { onStatus("No se pudo anunciar.") }
                return
            }
            if (!advertising) startAdvertising()
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            trace("enlace status=$status estado=$newState")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                peer = device
                delivered = false
                main.post { onStatus("El puesto se conectó.") }
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the matching peer is cleared. The prepared buffer, the MTU entry and the
                // window are dropped, but the cursors stay until the next challenge.
                if (peer?.address == device.address) peer = null
                prepared.remove(device.address)
                mtus.remove(device.address)
                windowAt = null
                cancelarEspera()
                // DoorSession.abandonTap runs on the main thread after every disconnect.
                main.post {
                    DoorSession.abandonTap()
                    // When neither delivered nor advertising is true, no status is posted.
                    when {
                        delivered -> onStatus("El puesto la leyó.")
                        advertising -> onStatus("Anunciando. El puesto ya puede oír este teléfono.")
                    }
                }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // A non-positive MTU is ignored and the previous entry is kept.
            if (mtu > 0) mtus[device.address] = mtu
            trace("mtu=$mtu")
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // These kind numbers are the same ones pedazo uses for its cursors and the window
            // marker uses in its second byte.
            val tipo = when (characteristic.uuid) {
                CRED_HEAD -> 3; CRED_BODY -> 4; CRED_SHOW -> 5; else -> 0
            }
            val valor: ByteArray = when (tipo) {
                3 -> head
                // Body bytes are fetched from DoorSession on every request rather than stored
                // here.
                4 -> DoorSession.tapBytes
                5 -> show
                else -> ByteArray(0)
            }
            // Una lectura larga sigue por offset; la primera entrega el siguiente pedazo.
            val bytes = runCatching {
                // Without a recorded MTU, usable is 22, and with MTU 185 it is 184. pedazo already
                // caps at 20 bytes, so an offset-0 reply is trimmed further only when usable is
                // below 20.
                val usable = ((mtus[device.address] ?: 23) - 1).coerceIn(1, 512)
                // Long-read continuations slice the whole value directly and ignore the cursors.
                // Example: 50 bytes, offset 22 and usable 22 return bytes 22..43.
                if (offset > 0) {
                    if (offset >= valor.size) ByteArray(0)
                    else valor.copyOfRange(offset, min(valor.size, offset + usable))
                } else {
                    val vuelta = pedazo(valor, tipo)
                    vuelta.copyOfRange(0, min(vuelta.size, usable))
                }
            }.getOrElse { ByteArray(0) }
            if (bytes.isNotEmpty()) cancelarEspera()
            if (tipo == 4 && bytes.isNotEmpty())
                // The reported position is the request offset for continuations and pedazo's start
                // position otherwise.
                DoorSession.noteServed(if (offset > 0) offset else servedAt, bytes.size)
            trace("lectura offset=$offset bytes=${bytes.size}")
            // The reply status is success even when the value is empty.
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, bytes)
            // Every offset-0 head read that returns bytes marks delivery and posts onRead, not
            // just the first one.
            if (tipo == 3 && offset == 0 && bytes.isNotEmpty()) {
                delivered = true
                main.post { onRead() }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // Solo se escribe el reto; lo demás se rechaza.
            if (characteristic.uuid != CRED_CHALLENGE) {
                if (responseNeeded) server?.sendResponse(
                    device, requestId, BluetoothGatt.GATT_FAILURE, offset, null
                )
                return
            }
            val dir = device.address
            // Un atributo no pasa de 512 bytes.
            if (offset < 0 || value.size > 512 || offset > 512 - value.size) {
                // The bounds test uses 512 - value.size so offset + value.size cannot overflow.
                // Example: 20 bytes at offset 500 are rejected because 500 > 492. Any pending
                // prepared buffer is discarded as well.
                prepared.remove(dir)
                trace("escritura fuera de rango bytes=${value.size} offset=$offset")
                if (responseNeeded) server?.sendResponse(
                    device, requestId,
                    if (offset < 0 || offset > 512) BluetoothGatt.GATT_INVALID_OFFSET
                    else BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH,
                    offset, null
                )
                return
            }
            val previo = prepared[dir] ?: ByteArray(0)
            // Merges the fragment into the earlier buffer, growing it to fit. Example: 18 saved
            // bytes plus 4 at offset 18 give 22 bytes. Gaps are zero-filled and overlapping bytes
            // are overwritten.
            val lectura = ByteArray(maxOf(previo.size, offset + value.size))
            previo.copyInto(lectura)
            value.copyInto(lectura, offset)
            trace("escritura bytes=${value.size} offset=$offset responde=$responseNeeded")
            // The response goes out before accept runs.
            if (responseNeeded) server?.sendResponse(
                device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null
            )
            // Prepared fragments wait for onExecuteWrite instead of being handled one by one.
            if (preparedWrite) {
                prepared[dir] = lectura
                return
            }
            // A plain write also merges with any pending prepared content, then clears it and
            // processes the result.
            prepared.remove(dir)
            runCatching { accept(lectura) }
                .onFailure { head = byteArrayOf(0x82.toByte()) }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
        ) {
            // The value is stored on the shared descriptor object. indicate is one flag for every
            // device and characteristic, and values other than 0x01 or 0x02 leave it unchanged.
            descriptor.value = value
            // 0x01 pide avisos; 0x02 pide indicaciones.
            val forma = value.firstOrNull()?.toInt()?.and(0xff) ?: -1
            if (forma == 0x01 || forma == 0x02) indicate = forma == 0x02
            trace("suscripcion bytes=${value.size} valor=$forma")
            if (responseNeeded) server?.sendResponse(
                device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value
            )
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            trace("aviso confirmado estado=$status")
            // Wakes esperarConfirm with the reported status.
            synchronized(confirmLock) {
                confirmStatus = status
                confirmLock.notifyAll()
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            // A missing buffer becomes an empty array, which accept treats as a short challenge
            // and so resets head and the cursors.
            val lectura = prepared.remove(device.address) ?: ByteArray(0)
            // The response is sent whether the peer executes or cancels the write; a cancel only
            // discards the buffer.
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            if (execute) runCatching { accept(lectura) }
                .onFailure { head = byteArrayOf(0x82.toByte()) }
        }
    }

    // No hace nada si ya anuncia o está abriendo el servidor.
    fun publish(onStatus: (String) -> Unit) {
        this.onStatus = onStatus
        if (advertising || opening) return
        val adapter = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            main.post { onStatus("Enciende el Bluetooth.") }
            return
        }
        if (adapter.bluetoothLeAdvertiser == null) {
            main.post { onStatus("Este teléfono no anuncia por Bluetooth.") }
            return
        }
        // Any earlier server is closed before a new one is opened.
        runCatching { server?.close() }
        opening = true
        trace("abriendo servidor sdk=${Build.VERSION.SDK_INT}")
        // An exception from openGattServer counts the same as a null result.
        val abierto = runCatching {
            manager?.openGattServer(appContext, serverCallback)
        }.getOrNull()
        if (abierto == null) {
            opening = false
            trace("no se pudo abrir el servidor")
            main.post { onStatus("No se pudo anunciar.") }
            return
        }
        server = abierto
        // El anuncio arranca cuando el servicio queda agregado.
        abierto.addService(freshService())
    }

    @Volatile private var indicate = false

    // Envío por avisos (avisar, esperarConfirm, anclar, empujar, sendAll). El puesto lee la
    // cabeza y el cuerpo por lectura (onCharacteristicReadRequest), así que el toque no los usa.
    private fun avisar(
        destino: BluetoothDevice,
        caracteristica: BluetoothGattCharacteristic,
        valor: ByteArray
    ): Int {
        // Returns a GATT status: 0 for success, or GATT_FAILURE when there is no server.
        val servidor = server ?: return BluetoothGatt.GATT_FAILURE
        // The local descriptor value is set to match the current indicate mode.
        val cccd = caracteristica.getDescriptor(CCCD)
        if (cccd != null) {
            cccd.value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                         else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        caracteristica.value = valor
        // From SDK 33 the platform call returns a status code. The older call returns a boolean,
        // which is mapped to 0 or GATT_FAILURE.
        return if (Build.VERSION.SDK_INT >= 33) {
            servidor.notifyCharacteristicChanged(destino, caracteristica, indicate, valor)
        } else {
            @Suppress("DEPRECATION")
            if (servidor.notifyCharacteristicChanged(destino, caracteristica, indicate)) 0
            else BluetoothGatt.GATT_FAILURE
        }
    }

    // Espera hasta 1,5 s la confirmación de una indicación.
    private fun esperarConfirm(): Int {
        // The deadline is fixed once, so repeated wakeups do not extend the total wait beyond 1.5
        // s.
        val tope = System.currentTimeMillis() + 1500
        synchronized(confirmLock) {
            // The loop covers spurious wakeups. The wait is kept at 1 ms or more because wait(0)
            // would block with no time limit. On timeout the result is -1.
            while (confirmStatus < 0 && System.currentTimeMillis() < tope)
                confirmLock.wait((tope - System.currentTimeMillis()).coerceAtLeast(1))
            return confirmStatus
        }
    }

    /**
     * Once true, startAdvertising leaves out the manufacturer data.
     */
    private var plainAdvertise = false

    /**
     * Only logs the results: the connect request, plus the GATT and GATT server connection states,
     * each -1 when the lookup fails.
     */
    private fun anclar(destino: BluetoothDevice) {
        val anclado = runCatching { server?.connect(destino, false) == true }.getOrDefault(false)
        val gatt = runCatching {
            manager?.getConnectionState(destino, BluetoothProfile.GATT) ?: -1
        }.getOrDefault(-1)
        val servidor = runCatching {
            manager?.getConnectionState(destino, BluetoothProfile.GATT_SERVER) ?: -1
        }.getOrDefault(-1)
        trace("ancla=$anclado gatt=$gatt servidor=$servidor")
    }

    /**
     * Blocks the calling thread for the 150 ms sleep and for every block sent. Order: head, then
     * body reported to noteServed, then show unless it is empty or starts with 0xff.
     */
    private fun empujar(destino: BluetoothDevice, cabeza: ByteArray, cuerpo: ByteArray, muestra: ByteArray) {
        anclar(destino)
        Thread.sleep(150)
        sendAll(destino, headChar, cabeza, false)
        sendAll(destino, bodyChar, cuerpo, true)
        if (muestra.isNotEmpty() && muestra[0].toInt() != -1) sendAll(destino, showChar, muestra, false)
        trace("envio terminado")
    }

    // Manda los datos por avisos en bloques según la MTU; cada bloque se
    // reintenta una vez y el envío se corta al primer fallo.
    private fun sendAll(
        destino: BluetoothDevice,
        caracteristica: BluetoothGattCharacteristic?, datos: ByteArray, seguir: Boolean
    ) {
        if (caracteristica == null) return
        // Block size is MTU minus 3, clamped to 20..500. The default 23 gives 20 and MTU 247 gives
        // 244.
        val pauta = ((mtus[destino.address] ?: 23) - 3).coerceIn(20, 500)
        var i = 0
        while (i < datos.size) {
            val fin = min(datos.size, i + pauta)
            val bloque = datos.copyOfRange(i, fin)
            // Reset before sending so esperarConfirm sees only this block's confirmation.
            synchronized(confirmLock) { confirmStatus = -1 }
            var estado = avisar(destino, caracteristica, bloque)
            if (estado != BluetoothGatt.GATT_SUCCESS) {
                // One retry after 150 ms. If that also fails, the rest of the data is not sent.
                Thread.sleep(150)
                synchronized(confirmLock) { confirmStatus = -1 }
                estado = avisar(destino, caracteristica, bloque)
            }
            trace("aviso desde=$i bytes=${bloque.size} estado=$estado asa=${caracteristica.instanceId}")
            if (estado != BluetoothGatt.GATT_SUCCESS) return
            // Each block sent cancels the watchdog.
            cancelarEspera()
            // With indications, an unconfirmed block or a timeout (-1) stops the transfer.
            if (indicate) {
                val confirmada = esperarConfirm()
                if (confirmada != BluetoothGatt.GATT_SUCCESS) {
                    trace("confirmacion=$confirmada")
                    return
                }
            }
            // Only the body transfer reports progress, passing each block's start and length.
            if (seguir) DoorSession.noteServed(i, bloque.size)
            i = fin
        }
    }

    /**
     * Builds new characteristic objects on every call and points the fields at them, so the
     * notification path uses the ones in the service currently added. The challenge characteristic
     * comes first.
     */
    private fun freshService(): BluetoothGattService {
        val servicio = BluetoothGattService(
            CRED_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        val cabeza = notifyChar(CRED_HEAD)
        val cuerpo = notifyChar(CRED_BODY)
        val muestra = notifyChar(CRED_SHOW)
        headChar = cabeza
        bodyChar = cuerpo
        showChar = muestra

        servicio.addCharacteristic(writeChar(CRED_CHALLENGE))

        servicio.addCharacteristic(cabeza)
        servicio.addCharacteristic(cuerpo)
        servicio.addCharacteristic(muestra)
        return servicio
    }

    /**
     * Called from onServiceAdded and from the retry in onStartFailure. Either missing component
     * clears opening and reports failure.
     */
    private fun startAdvertising() {
        val adapter = manager?.adapter ?: run {
            opening = false
            main.post { onStatus("Este teléfono no anuncia por Bluetooth.") }
            return
        }
        val advertiser = adapter.bluetoothLeAdvertiser ?: run {
            opening = false
            main.post { onStatus("Este teléfono no anuncia por Bluetooth.") }
            return
        }
        // A timeout of 0 keeps the advertisement running until stop.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(CRED_SERVICE))

        // Marca de fabricante solo en el primer intento.
        if (!plainAdvertise) {
            // Added only while plainAdvertise is false.
            data.addManufacturerData(0xFFFF, byteArrayOf('C'.code.toByte()))
        }
        val built = data.build()

        // This catches only exceptions thrown by the call itself. Asynchronous failures arrive in
        // onStartFailure.
        val startup = runCatching {
            advertiser.startAdvertising(settings, built, advertiseCallback)
        }
        if (startup.isFailure) {
            opening = false
            main.post { onStatus("No se pudo anunciar.") }
        }
    }

    // Si en veinte segundos nadie lee la respuesta, se abandona el toque.
    private fun iniciarEspera() {
        // Cancelling first keeps at most one watchdog pending.
        cancelarEspera()
        val rastro = Runnable {
            trace("sin lectura")
            DoorSession.abandonTap()
        }
        pullWatch = rastro
        // The delay is 20,000 ms.
        main.postDelayed(rastro, 20_000)
    }

    private fun cancelarEspera() {
        pullWatch?.let { main.removeCallbacks(it) }
        pullWatch = null
    }

    fun stop() {
        cancelarEspera()
        val advertiser = manager?.adapter?.bluetoothLeAdvertiser
        // Advertising is stopped only if it was started or starting. Server, buffers and flags are
        // then cleared so a later publish opens a fresh server.
        if (advertising || opening) {
            runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        }
        advertising = false
        opening = false
        delivered = false
        prepared.clear()
        runCatching { server?.close() }
        server = null
    }

    /**
     * Builds a characteristic that is readable and supports notify and indicate. Its CCCD starts
     * at 00 00 and can be both read and written.
     */
    private fun notifyChar(uuid: java.util.UUID): BluetoothGattCharacteristic {
        return BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply {
            val cccd = BluetoothGattDescriptor(
                CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
            cccd.value = byteArrayOf(0, 0)
            addDescriptor(cccd)
        }
    }

    /**
     * Accepts writes with and without a response. The write handler sends a reply only when
     * responseNeeded is set.
     */
    private fun writeChar(uuid: java.util.UUID): BluetoothGattCharacteristic {
        return BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
    }

}
