/*
 * Shows a control that switches Bluetooth advertising of the credential on and off, asking first
 * for any radio permissions still missing. The `activo` flag drives everything. A DisposableEffect
 * keyed on it registers the shared `DoorSession.onPresented` callback and calls `publish`, and it
 * clears the callback and calls `stop` when the flag drops or the composable leaves. Errors from
 * `publish` become the visible message, and some of them also turn advertising off. A `compacto`
 * variant uses a text button and starts with no hint.
 */
package app.jalvenex.aura

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.UUID

/** UUIDs del servicio de la credencial por Bluetooth. */
val CRED_SERVICE: UUID = UUID.fromString("c160c11d-0001-4000-8000-c160c11d7001")
val CRED_CHALLENGE: UUID = UUID.fromString("c160c11d-0002-4000-8000-c160c11d7002")
val CRED_HEAD: UUID = UUID.fromString("c160c11d-0003-4000-8000-c160c11d7003")
val CRED_BODY: UUID = UUID.fromString("c160c11d-0004-4000-8000-c160c11d7004")
val CRED_SHOW: UUID = UUID.fromString("c160c11d-0005-4000-8000-c160c11d7005")
/**
 * The standard Client Characteristic Configuration Descriptor UUID (0x2902 on the Bluetooth base
 * UUID), which a client writes to turn on notifications.
 */
val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Anuncia la credencial por Bluetooth mientras esté activo y pide los
 * permisos de radio que falten. [onRecord] recibe cada presentación que
 * llega por [DoorSession].
 */
@Composable
fun AcercarCredencial(compacto: Boolean = false, onRecord: (String, String, String, String, Int) -> Unit) {
    val context = LocalContext.current
    var activo by remember { mutableStateOf(false) }
    var mensaje by remember {
        mutableStateOf(if (compacto) "" else "Si no hay lector, acerca este teléfono a la computadora del puesto.")
    }
    // `remember` keeps one emitter across recompositions, so `stop()` acts on the same instance
    // that published. The lambda replaces the message with the reading notice.
    val credencial = remember { EmisorCredencial(context) { mensaje = "El puesto está leyendo la credencial." } }

    // Advertising starts only if every requested permission is granted. A single denial leaves
    // `activo` false and explains why.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants.values.all { it }) activo = true else mensaje = "Sin permiso de Bluetooth no se puede acercar."
    }

    // Mientras esté activo, anuncia la credencial.
    DisposableEffect(activo) {
        // The effect re-runs on every change of `activo`, and the previous run's `onDispose` runs
        // first, so each toggle stops before it republishes.
        if (activo) {
            // `onPresented` is one shared slot, so only the latest active instance receives
            // presentations.
            DoorSession.onPresented = { place, hash, attester, schema, n ->
                onRecord(place, hash, attester, schema, n)
            }
            credencial.publish { error ->
                mensaje = error
                // These message prefixes count as fatal. Setting `activo` false disposes the
                // effect and stops publishing. For example, an error starting with "Enciende"
                // turns the control off, while other messages stay on screen as advertising
                // continues.
                if (error.startsWith("No se pudo") || error.startsWith("Enciende") ||
                    error.startsWith("Este teléfono") || error.startsWith("Sin permiso")
                ) activo = false
            }
        } else {
            // This also runs on first composition, clearing any handler another instance left in
            // the shared slot.
            DoorSession.onPresented = null
            credencial.stop()
        }
        onDispose {
            DoorSession.onPresented = null
            credencial.stop()
        }
    }

    // A blank message shows no text. The compact variant starts this way.
    if (mensaje.isNotBlank()) {
        Text(
            mensaje,
            modifier = Modifier.padding(top = if (compacto) 0.dp else 16.dp),
            color = Color.White.copy(alpha = 0.82f),
            textAlign = TextAlign.Center,
        )
    }

    if (compacto) {
        TextButton(
            onClick = {
                if (activo) {
                    activo = false
                    mensaje = ""
                } else {
                    // Only missing permissions are requested. Before Android 12 the list is empty,
                    // so advertising turns on directly.
                    val faltan = credRadioPermissions().filter {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (faltan.isEmpty()) activo = true else launcher.launch(faltan.toTypedArray())
                }
            },
            modifier = Modifier.padding(top = 4.dp),
        ) { Text(if (activo) "Dejar de acercar" else "Conectar por Bluetooth") }
    } else {
        Button(
            onClick = {
                if (activo) {
                    activo = false
                    // Unlike the compact variant, which clears the message, this one restores the
                    // initial hint.
                    mensaje = "Si no hay lector, acerca este teléfono a la computadora del puesto."
                } else {
                    val faltan = credRadioPermissions().filter {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (faltan.isEmpty()) activo = true else launcher.launch(faltan.toTypedArray())
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp),
            shape = RoundedCornerShape(24.dp),
        ) { Text(if (activo) "Dejar de acercar" else "Acercar por Bluetooth") }
    }
}

/** Permisos de radio que pide esta versión de Android. */
private fun credRadioPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    // From Android 12 on, advertising and connecting need these runtime permissions. Earlier
    // versions need none requested here.
    arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
} else {
    emptyArray()
}
