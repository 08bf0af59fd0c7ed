/*
 * Serves a UTF-8 token as the value of one readable BLE GATT characteristic and advertises the
 * service UUID so a reader can connect and read it. publish opens a GATT server and adds the
 * service. onServiceAdded then calls onServiceReady, which starts advertising, and the advertise
 * callback reports the result. The advertising and opening flags guard this chain so that a second
 * publish only swaps the payload. Read requests are answered in chunks sized from each device's
 * negotiated MTU. User-facing status and read events are posted to the main thread, and stop tears
 * everything down so that the next publish rebuilds it.
 */
package app.jalvenex.aura

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

// Publishes a token over a single BLE GATT **Read** characteristic and advertises
// the service so a nearby reader can fetch it.
internal class EmisorBoleto(context: Context) {

    private val appContext: Context = context.applicationContext
    /**
     * Every onStatus and onRead call goes through this handler, so callers always receive them on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)

    private var onStatus: (String) -> Unit = {}
    /** Fires when a reader fetches the token from offset 0. */
    private var onRead: () -> Unit = {}
    /**
     * Negotiated MTU per device address, filled by onMtuChanged and emptied by stop. Devices that
     * never negotiated use the BLE default of 23.
     */
    private val mtus = HashMap<String, Int>()

    /**
     * Written by publish and read inside the GATT read callback, so a token swapped mid-transfer
     * takes effect on the next chunk.
     */
    @Volatile private var payload: ByteArray = ByteArray(0)

    private var characteristic: BluetoothGattCharacteristic? = null
    private var server: BluetoothGattServer? = null
    private var advertising = false
    /**
     * True from the moment publish opens the server until advertising starts or any step fails, so
     * a publish made meanwhile does not open a second server.
     */
    private var opening = false

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            advertising = true
            opening = false
            mainHandler.post { onStatus("Acerca el teléfono de la puerta. Vibrará cuando lo lea.") }
        }

        override fun onStartFailure(errorCode: Int) {
            advertising = false
            opening = false
            mainHandler.post { onStatus("No se pudo anunciar.") }
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                opening = false
                mainHandler.post { onStatus("No se pudo anunciar.") }
                return
            }
            onServiceReady()
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            if (mtu > 0) mtus[device.address] = mtu
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            val data = payload
            // The ATT read response has a 1-byte header, so one chunk is MTU minus 1, clamped to
            // 1..512. With the default 23 a chunk is 22 bytes; with MTU 185 and a 400-byte token,
            // offset 184 returns bytes 184 to 367.
            val chunkSize = (((mtus[device.address] ?: 23) - 1).coerceIn(1, 512))
            // A read at or past the end gets an empty success, which tells the reader the value is
            // finished.
            val value = if (offset >= data.size) {
                ByteArray(0)
            } else {
                val end = minOf(data.size, offset + chunkSize)
                // Responses are sliced from payload itself, not from the characteristic's stored
                // value.
                data.copyOfRange(offset, end)
            }
            server?.sendResponse(
                device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                offset,
                value
            )
            // Offset 0 with data is a fresh fetch of the token.
            if (offset == 0 && value.isNotEmpty()) {
                // Fires on every read at offset 0, so each new fetch by any reader raises onRead
                // again.
                mainHandler.post { onRead() }
            }
        }
    }

    /** Loads `token` and starts advertising it. */
    fun publish(token: String, onStatus: (String) -> Unit, onRead: () -> Unit) {
        this.onStatus = onStatus
        this.onRead = onRead
        // The new callbacks and payload take effect even when the early return below skips setup.
        payload = token.toByteArray(Charsets.UTF_8)
        // Already advertising? Just swap the payload in place.
        characteristic?.setValue(payload)
        if (advertising || opening) return

        val adapter = bluetoothManager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            mainHandler.post { onStatus("Enciende el Bluetooth.") }
            return
        }
        if (adapter.bluetoothLeAdvertiser == null) {
            mainHandler.post { onStatus("Este teléfono no anuncia por Bluetooth.") }
            return
        }

        // The order is: open the server, add the service, wait for onServiceAdded, then advertise.
        // Advertising starts only after the service exists.
        runCatching { server?.close() }
        opening = true
        val openedServer = runCatching {
            // If opening throws, the result is treated as null, and the failure is reported as a
            // status instead of crashing.
            bluetoothManager?.openGattServer(appContext, serverCallback)
        }.getOrNull()
        if (openedServer == null) {
            opening = false
            mainHandler.post { onStatus("No se pudo anunciar.") }
            return
        }
        server = openedServer

        val service = BluetoothGattService(
            BOLETO_SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        val tokenCharacteristic = BluetoothGattCharacteristic(
            BOLETO_TOKEN,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply { setValue(payload) }
        characteristic = tokenCharacteristic
        service.addCharacteristic(tokenCharacteristic)
        openedServer.addService(service)
    }

    /**
     * Reached from onServiceAdded once the service is registered. On any failure it clears opening
     * so that a later publish can try again.
     */
    fun onServiceReady() {
        val advertiser = bluetoothManager?.adapter?.bluetoothLeAdvertiser
        if (advertiser == null) {
            opening = false
            mainHandler.post { onStatus("Este teléfono no anuncia por Bluetooth.") }
            return
        }
        // Low latency, medium power, connectable (the reader connects to read), no
        // device name, no timeout — advertising runs until stop().
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // Only the service UUID is advertised, so readers can filter scans by it.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(BOLETO_SERVICE))
            .build()

        val started = runCatching {
            // Only a synchronous throw is caught here. An asynchronous failure arrives through
            // onStartFailure instead.
            advertiser.startAdvertising(settings, data, advertiseCallback)
        }
        if (started.isFailure) {
            opening = false
            mainHandler.post { onStatus("No se pudo anunciar.") }
        }
    }

    fun stop() {
        val advertiser = bluetoothManager?.adapter?.bluetoothLeAdvertiser
        // stopAdvertising is called only if a start was attempted or has succeeded.
        if (advertising || opening) {
            runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        }
        advertising = false
        opening = false
        runCatching { server?.close() }
        server = null
        characteristic = null
        // The status and read callbacks are kept, but every server-side piece is dropped, so the
        // next publish goes through the full setup again.
        mtus.clear()
    }
}
