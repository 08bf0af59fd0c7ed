/*
 * Runs a Bluetooth hand-off between a phone presenting a ticket and a phone at the door.
 * AcercarBoleto keeps a pass token published through EmisorBoleto while it is active. When the
 * read callback fires, it vibrates and shows a confirmation card. PuertaCerca is driven by a phase
 * string: in "seeking" a ReceptorBoleto listens, and a detection moves it to "marking" and starts
 * ejecutarPuerta, which receives the state holders so it can write back the result, the note and
 * the next phase. Both screens request the permissions from radioPermissions before activating,
 * and both draw outcomes with SelloResultado.
 */
package app.jalvenex.aura

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.math.BigInteger
import java.util.UUID
import kotlinx.coroutines.launch

val BOLETO_SERVICE: UUID = UUID.fromString("c160b01e-0001-4000-8000-c160b01e7001")
val BOLETO_TOKEN: UUID = UUID.fromString("c160b01e-0002-4000-8000-c160b01e7002")

/** Presentación de un boleto: evento, pase y firma. */
data class PresentacionBoleto(val eventId: Long, val passId: Long, val signature: String)

/**
 * The regex is not anchored, so a match anywhere in the trimmed text counts, and hex beyond the
 * first 130 characters is ignored. For example, "cigo:boleto:12.345.<130 hex>" gives eventId 12,
 * passId 345 and the hex prefixed with "0x", with its case kept. Text with no match returns null.
 * Digit runs too long for a Long make toLong throw instead.
 */
fun parsePresentacion(raw: String): PresentacionBoleto? {
    val m = Regex("""cigo:boleto:(\d+)\.(\d+)\.([0-9a-fA-F]{130})""").find(raw.trim()) ?: return null
    return PresentacionBoleto(m.groupValues[1].toLong(), m.groupValues[2].toLong(), "0x${m.groupValues[3]}")
}

/**
 * From Android 12 (API S) onward, advertising needs BLUETOOTH_ADVERTISE and scanning needs
 * BLUETOOTH_SCAN, and both need BLUETOOTH_CONNECT. Callers request only the entries that are not
 * yet granted.
 */
private fun radioPermissions(advertise: Boolean): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (advertise) arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        // Android <= 11: la emisión de BLE no pide permiso; el escaneo necesita UBICACIÓN.
        if (advertise) emptyArray() else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Publica el token vigente del boleto. La vibración de confirmación se dispara cuando la puerta
 * lee el boleto.
 */
@Composable
fun AcercarBoleto(passId: Long, token: String, title: String) {
    val context = LocalContext.current
    // Keying on passId resets these three states when a different pass is shown.
    var active by remember(passId) { mutableStateOf(false) }
    var passed by remember(passId) { mutableStateOf(false) }
    var note by remember(passId) { mutableStateOf("Si la pantalla no se ve, acerca este teléfono al de la puerta.") }
    // Not keyed, so one emitter lives for the whole composition and is reused across passes.
    val emisor = remember { EmisorBoleto(context) }

    // Any denied permission leaves active false and only updates the note.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) active = true else note = "Sin permiso de Bluetooth no se puede acercar."
    }
    // Stops publishing when the pass changes or the screen leaves composition.
    DisposableEffect(passId) { onDispose { emisor.stop() } }

    // El token en la clave rearma el emisor cuando cambia.
    LaunchedEffect(active, token) {
        // Turning active off is the single path that stops the emitter. Every stop, whether from
        // the button, an error note or a successful read, goes through it.
        if (!active) { emisor.stop(); return@LaunchedEffect }
        // A blank token publishes nothing but leaves active true, so the button can still switch
        // it off.
        if (token.isBlank()) return@LaunchedEffect
        emisor.publish(token, {
            note = it
            // Los avisos "Acerca…" son de progreso; cualquier otro detiene la emisión.
            if (!it.startsWith("Acerca")) active = false
        }) {
            // After a successful read, clearing active re-runs this effect, which then stops the
            // emitter.
            vibrar(context); passed = true; active = false
            note = "La puerta leyó este boleto."
        }
    }

    // The card stays until the button is pressed again, which resets passed.
    if (passed) {
        SelloResultado("LA PUERTA LO LEYÓ", title.ifBlank { "Boleto $passId" },
            listOf("Boleto $passId"),
            "Si la puerta marcó la entrada, este pase queda como comprobante y ya no se puede ceder.",
            listOf(Color(0xFF1A5B92), Color(0xFF0A1018)))
    } else {
        Text(note, Modifier.padding(top = 16.dp), color = CiGo.onSurfaceVariant)
    }
    OutlinedButton(
        onClick = {
            if (active) {
                active = false; note = "Si la pantalla no se ve, acerca este teléfono al de la puerta."
            } else {
                // Before Android 12 this list is empty, so publishing starts without a permission
                // prompt.
                val missing = radioPermissions(advertise = true).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                passed = false
                if (missing.isEmpty()) active = true else permLauncher.launch(missing.toTypedArray())
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = token.isNotBlank() || active,
    ) { Text(if (active) "Dejar de acercar" else "Acercar por Bluetooth") }
}

/**
 * El teléfono de la puerta: busca por Bluetooth un boleto cercano y marca la entrada.
 */
@Composable
fun PuertaCerca(
    me: String,
    rpcUrl: String,
    onSend: (data: String, value: BigInteger, description: String, onStatus: (String) -> Unit, onDone: (String) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The raw State objects are kept so that ejecutarPuerta can read and write phase, note and
    // result from outside this composable.
    val phaseState = remember { mutableStateOf("idle") }          // idle | seeking | marking | done
    var phase by phaseState
    val noteState = remember { mutableStateOf<String?>("Busca el teléfono que está presentando y acércalo.") }
    var note by noteState
    val listaState = remember { mutableStateOf<PuertaLista?>(null) }
    var lista by listaState
    val receptor = remember { ReceptorBoleto(context) }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) phase = "seeking" else note = "Sin permiso de Bluetooth no se puede buscar."
    }
    DisposableEffect(Unit) { onDispose { receptor.stop() } }

    // Mientras se busca, el receptor escucha; al detectar un boleto se marca la entrada.
    LaunchedEffect(phase) {
        // Leaving "seeking", including the move to "marking" after a detection, stops the
        // receiver. This means only one ticket is handled per search.
        if (phase != "seeking") { receptor.stop(); return@LaunchedEffect }
        receptor.start({ note = it }) { detected ->
            phase = "marking"
            // The composable-scoped coroutine is used because this effect's own coroutine is
            // cancelled as soon as phase changes to "marking". It would kill the marking work if
            // the job ran there.
            scope.launch { ejecutarPuerta(onSend, rpcUrl, me, detected, listaState, noteState, phaseState) }
        }
    }

    when {
        // A successful mark only counts once the phase has reached "done". A result with ok set
        // but another phase falls through to the next cases.
        phase == "done" && lista?.ok == true -> {
            val r = lista!!
            SelloResultado("ENTRÓ", r.title.ifBlank { "Boleto ${r.passId}" },
                listOf("Boleto ${r.passId}", listOf(r.venue, r.whenLabel).filter { it.isNotBlank() }.joinToString(" · ")),
                "La entrada quedó marcada en Paseo. Este pase ya no se puede ceder ni devolver.",
                listOf(Color(0xFF1A5B92), Color(0xFF0A1018)))
        }
        // The already-entered card is checked without regard to phase, so it shows as soon as the
        // result carries yaEntro.
        lista?.yaEntro == true -> {
            val r = lista!!
            SelloResultado("YA PASÓ", r.title.ifBlank { "Boleto ${r.passId}" },
                listOf("Boleto ${r.passId}", listOf(r.venue, r.whenLabel).filter { it.isNotBlank() }.joinToString(" · ")),
                r.note,
                listOf(Color(0xFF3A2E32), Color(0xFF16141A)))
        }
        // A passId of 0 or unknown yields an empty line, which SelloResultado drops.
        phase == "marking" -> SelloResultado(
            "EN LA PUERTA",
            lista?.title?.takeIf { it.isNotBlank() } ?: "Marcando la entrada…",
            listOf(lista?.passId?.takeIf { it > 0 }?.let { "Boleto $it" }.orEmpty()),
            note.orEmpty(),
            listOf(Color(0xFF1A5B92), Color(0xFF0A1018)),
        )
        else -> Text(note.orEmpty(), color = CiGo.onSurface, style = MaterialTheme.typography.bodyLarge)
    }

    // The button is disabled during "marking", so the marking job cannot be interrupted or started
    // twice from here.
    Button(
        onClick = {
            when (phase) {
                "seeking" -> { phase = "idle"; note = "Busca el teléfono que está presentando y acércalo." }
                "done" -> { lista = null; note = "Buscando un CiGo cerca…"; phase = "seeking" }
                else -> { // idle: arranca la búsqueda
                    val missing = radioPermissions(advertise = false).filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
                    // The previous result is cleared before the permission prompt, so a denial
                    // shows only the new note.
                    lista = null; note = "Buscando un CiGo cerca…"
                    if (missing.isEmpty()) phase = "seeking" else permLauncher.launch(missing.toTypedArray())
                }
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        enabled = phase != "marking",
    ) { Text(when (phase) { "seeking" -> "Dejar de buscar"; "done" -> "Siguiente"; else -> "Buscar cerca" }) }
}

/**
 * Tarjeta con un resultado: encabezado con degradado y renglones de detalle.
 */
@Composable
fun SelloResultado(kicker: String, title: String, lines: List<String>, detail: String, tone: List<Color>) {
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(22.dp)).background(CiGo.surfaceLow),
    ) {
        Box(
            Modifier.fillMaxWidth().background(
                Brush.linearGradient(tone)
            ).padding(18.dp)
        ) {
            Column {
                Text(kicker, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
                Text(title, Modifier.padding(top = 6.dp), color = Color.White,
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
            }
        }
        Column(Modifier.padding(16.dp)) {
            // Blank lines are skipped, which lets callers pass optional lines as empty strings.
            lines.filter { it.isNotBlank() }.forEach { line ->
                Text(line, Modifier.padding(bottom = 4.dp), color = CiGo.onSurface)
            }
            if (detail.isNotBlank()) {
                Text(detail, Modifier.padding(top = 8.dp), color = CiGo.onSurfaceVariant)
            }
        }
    }
}

private fun vibrar(context: Context) {
    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // A 60 ms single pulse at the default amplitude. If no vibrator is available, nothing happens.
    vibrator?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
}
