/*
 * Scans over Bluetooth LE for a nearby device advertising the ticket service, connects to the
 * first one with a strong enough signal, reads the token characteristic and hands its bytes to the
 * caller as UTF-8 text. start() arms a cycle and begin() launches a filtered scan. A near result
 * stops the scan and opens GATT, whose callbacks chain an MTU request, service discovery and the
 * read. The flags wanted, scanning and live gate every step, so late callbacks are ignored.
 * deliver() or fail() each end a cycle only once, and fail() rescans while wanted is still set.
 */
package app.jalvenex.aura

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

/*
 * Receptor del boleto presentado cerca.
 *
 * Busca por Bluetooth LE quien anuncia el servicio del boleto, se conecta,
 * lee la característica del token y entrega el texto tal cual lo recibió.
 */
class ReceptorBoleto(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Every onStatus and onToken call is posted through this handler, so the caller is only
     * invoked on the main looper, never directly from a scan or GATT callback.
     */
    private val main = Handler(Looper.getMainLooper())
    private val manager = appContext.getSystemService(BluetoothManager::class.java)

    private var gatt: BluetoothGatt? = null
    /**
     * Set from just before startScan until stopScan, a scan failure or a startScan exception;
     * begin() will not start a second scan while it holds.
     */
    private var scanning = false
    /**
     * Set by start() and cleared by stop(); a retry posted by fail() only rescans while it holds.
     */
    private var wanted = false
    // Un ciclo de lectura vivo: apagado cuando toma el token o se rinde.
    private var live = false
    private var onStatus: (String) -> Unit = {}
    private var onToken: (String) -> Unit = {}

    /**
     * Posted when a connection starts. If deliver, fail or stop does not remove it within
     * CONNECT_TIMEOUT_MS, it ends the cycle through fail(), which does nothing once live is off.
     */
    private val timeout = Runnable { fail("No se pudo leer. Acércalo otra vez.") }

    /**
     * Replaces both callbacks, resets live and ends a connection still reading (its timeout too),
     * then scans unless a scan is already running.
     */
    fun start(onStatus: (String) -> Unit, onToken: (String) -> Unit) {
        this.onStatus = onStatus
        this.onToken = onToken
        wanted = true
        live = false
        main.removeCallbacks(timeout)
        closeGatt()
        begin()
    }

    /**
     * Clearing wanted keeps a pending fail() from rescanning, and clearing live turns any late
     * scan or GATT callback into a no-op.
     */
    fun stop() {
        wanted = false
        live = false
        main.removeCallbacks(timeout)
        stopScan()
        closeGatt()
    }

    private fun begin() {
        if (!wanted || scanning || live) return
        val adapter = manager?.adapter
        // Each unmet precondition reports a status and returns without scanning; begin() does not
        // retry from here.
        if (adapter == null || !adapter.isEnabled) {
            main.post { onStatus("Enciende el Bluetooth.") }
            return
        }
        // Below Android 12, BLE scans need location services on to return results, so the scan is
        // refused up front with a hint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val location = appContext.getSystemService(LocationManager::class.java)
            if (location != null && !location.isLocationEnabled) {
                main.post { onStatus("Enciende la ubicación. En este Android hace falta para buscar cerca.") }
                return
            }
        }
        val scanner = adapter.bluetoothLeScanner ?: run {
            main.post { onStatus("Este teléfono no busca por Bluetooth.") }
            return
        }
        // Solo interesan quienes anuncian el servicio del boleto; la lectura
        // lo confirma después.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(BOLETO_SERVICE)).build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Marked before the call and undone if startScan throws, so a failed start leaves begin()
        // free to try again.
        scanning = true
        runCatching { scanner.startScan(filters, settings, scanCallback) }
            .onFailure {
                scanning = false
                main.post { onStatus("No se pudo buscar cerca.") }
            }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can keep arriving until the scan stops; once a device has been taken, the
            // rest are dropped.
            if (live) return
            // With RSSI_NEAR at -78, a result at -85 only prompts the user to come closer and
            // scanning continues, while a result at -70 claims the cycle.
            if (result.rssi < RSSI_NEAR) {
                main.post { onStatus("Hay un CiGo lejos. Acércalo.") }
                return
            }
            // live is set before stopping the scan and connecting, so any further result is
            // ignored.
            live = true
            stopScan()
            main.post { onStatus("Leyendo la presentación…") }
            connect(result.device)
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            main.post { onStatus("No se pudo buscar cerca.") }
        }
    }

    private fun connect(device: BluetoothDevice) {
        // One timeout covers connecting, the MTU exchange, discovery and the read together.
        main.postDelayed(timeout, CONNECT_TIMEOUT_MS)
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (!live) return
            when {
                // A connected state with a non-success status falls through to the next branch and
                // fails.
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                    // Pide el MTU máximo; si no se puede, busca servicios ya.
                    if (!gatt.requestMtu(517)) gatt.discoverServices()
                }
                // A disconnect at any point before delivery ends the cycle; after delivery live is
                // off and this branch is skipped.
                newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS ->
                    fail("Se alejó antes de entregar el boleto. Acércalo otra vez.")
            }
        }

        // Discovery proceeds whatever mtu or status is reported.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (!live) return
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (!live) return
            val characteristic = gatt.getService(BOLETO_SERVICE)
                ?.getCharacteristic(BOLETO_TOKEN)
            // A failed discovery, or a device without the token characteristic, fails the cycle.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                fail("Ese teléfono no está presentando un boleto.")
                return
            }
            gatt.readCharacteristic(characteristic)
        }

        @Suppress("DEPRECATION")
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // From API 33 the overload with the value parameter receives reads, so this one
            // returns early to keep a read from being handled twice.
            if (Build.VERSION.SDK_INT >= 33) return
            if (status == BluetoothGatt.GATT_SUCCESS) deliver(characteristic.value)
            else fail("No se pudo leer. Acércalo otra vez.")
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) deliver(value)
            else fail("No se pudo leer. Acércalo otra vez.")
        }
    }

    private fun deliver(value: ByteArray?) {
        if (!live) return
        // Clearing live first makes the timeout, later callbacks and a duplicate read callback
        // no-ops.
        live = false
        main.removeCallbacks(timeout)
        // A null value becomes an empty token instead of a failure.
        val token = value?.toString(Charsets.UTF_8).orEmpty()
        closeGatt()
        // Se entrega el texto crudo, tal como llegó, salvo que stop() llegara antes.
        main.post { if (wanted) onToken(token) }
    }

    /**
     * Same single-shot guard as deliver(). The message is shown before begin() runs on the main
     * thread, and begin() checks wanted, so a stopped receiver stays stopped.
     */
    private fun fail(message: String) {
        if (!live) return
        live = false
        main.removeCallbacks(timeout)
        closeGatt()
        main.post {
            onStatus(message)
            begin()    // vuelve a buscar mientras se quiera leer
        }
    }

    private fun stopScan() {
        if (!scanning) return
        scanning = false
        // Any exception from the scanner is swallowed, so stopping never throws.
        runCatching {
            manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    private fun closeGatt() {
        // The field is cleared before closing so a new cycle can store its own connection;
        // disconnect and close are wrapped separately, so a throw from one still runs the other.
        val current = gatt
        gatt = null
        runCatching { current?.disconnect() }
        runCatching { current?.close() }
    }

    private companion object {
        // Una señal más débil que esta se trata como lejana.
        const val RSSI_NEAR = -78
        /**
         * Eight seconds for a whole cycle, from connect to delivery.
         */
        const val CONNECT_TIMEOUT_MS = 8_000L
    }
}
