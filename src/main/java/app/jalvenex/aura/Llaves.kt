/*
 * Shows the screen for an official key kept in the vault: with no stored key it shows an import
 * form, and with a key it shows the certificate's details, the seat status, and buttons for the
 * credential, seat, signing and removal actions. Key data, chosen file names, `busy`, `note` and
 * `signature` all come from the caller, and every action goes back out through a callback. The
 * screen itself holds only transient UI state. A coroutine reads the key's seat off the main
 * thread and sets two flags, `seatedHere` and `foreign`, which decide which seat and credential
 * buttons appear or are enabled.
 */
package app.jalvenex.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.jalvenex.aura.protocol.certFace
import app.jalvenex.aura.protocol.shortFingerprint
import app.jalvenex.aura.vault.OfficialKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val KEY_SEAT = "0xc4f7BfA02e41daa53443F742f5e10a8BFf3DBDA9"

/**
 * Which branch is drawn depends only on whether `key` is null. The caller must pass a non-null key
 * after a successful save for the stored view to appear.
 */
@Composable
fun LlavesScreen(
    modifier: Modifier = Modifier,
    key: OfficialKey?,
    cerName: String,
    keyName: String,
    busy: Boolean,
    note: String,
    signature: String,
    onPickCer: () -> Unit,
    onPickKey: () -> Unit,
    onPickFile: () -> Unit,
    onSave: (String, String) -> Unit,
    onSignText: (String) -> Unit,
    onRemove: () -> Unit,
    onCopy: (String) -> Unit,
    onCredential: () -> Unit,
    onSite: () -> Unit,
    onRelease: () -> Unit,
    onBack: () -> Unit,
    /** Camino al asiento: se lee para saber si ya está sentado aquí. */
    rpcUrl: String,
    /** Identidad de CiGo en curso. */
    me: String,
    /** Al cambiar, se relee el asiento. */
    version: Int
) {
    // The column scrolls because the stored-key branch, especially with technical data expanded,
    // can be taller than the screen.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BackButton(onBack)
        Text(
            text = "La FIEL vive en la bóveda",
            style = MaterialTheme.typography.headlineSmall,
            color = CiGo.onSurface
        )
        Text(
            text = "La contraseña de la llave solo abre el archivo. Después queda cifrada con la de CiGo y no vuelve a pedirse.",
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            color = CiGo.onSurfaceVariant
        )
        if (key == null) {
            ImportKey(cerName, keyName, busy, onPickCer, onPickKey, onSave)
        } else {
            // `me`, `rpcUrl` and `version` are passed through only so StoredKey can read the seat
            // again whenever any of them changes.
            StoredKey(key, busy, signature, me, rpcUrl, version, onSignText, onPickFile, onCopy, onCredential, onRemove, onSite, onRelease)
        }
        // The caller's status note appears under whichever branch is shown, and only when it has
        // visible text.
        if (note.isNotBlank()) {
            ChainText(note, modifier = Modifier.padding(top = 12.dp), color = CiGo.onSurface)
        }
    }
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("Regresar", color = CiGo.primary) }
}

@Composable
private fun ImportKey(
    cerName: String,
    keyName: String,
    busy: Boolean,
    onPickCer: () -> Unit,
    onPickKey: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // FIEL (SAT) o FIREL (INE); el tipo se entrega a onSave junto con la contraseña.
    var kind by rememberSaveable { mutableStateOf("FIEL") }
    // La contraseña NO se persiste.
    var password by remember { mutableStateOf("") }
    // Each tap switches between the two values, so `kind` is only ever "FIEL" or "FIREL".
    TextButton(onClick = { kind = if (kind == "FIEL") "FIREL" else "FIEL" }) {
        Text(if (kind == "FIEL") "FIEL · SAT" else "FIREL · INE", color = CiGo.primary)
    }
    Button(onClick = onPickCer, modifier = Modifier.fillMaxWidth()) {
        // The prompt shows until the caller passes back a non-blank name for the picked
        // certificate file.
        Text(cerName.ifBlank { "Elegir certificado .cer" })
    }
    Button(
        onClick = onPickKey,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    ) {
        Text(keyName.ifBlank { "Elegir llave .key" })
    }
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Contraseña de la llave") },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true
    )
    // All three inputs must be present, and `busy` blocks a second submit while the caller is
    // still opening the key. Example: a chosen .cer and .key with an empty password keeps the
    // button disabled.
    val canSave = !busy && cerName.isNotBlank() && keyName.isNotBlank() && password.isNotBlank()
    Button(
        onClick = {
            val pass = password
            password = ""
            onSave(kind, pass)
        },
        enabled = canSave,
        modifier = Modifier.padding(top = 12.dp)
    ) {
        Text(if (busy) "Abriendo…" else "Guardar en la bóveda")
    }
}

/**
 * Shows a stored key. It reads the key's seat once per change of fingerprint, identity, version or
 * RPC URL, and uses the result to choose between revoke, credential and site actions.
 */
@Composable
private fun StoredKey(
    key: OfficialKey,
    busy: Boolean,
    signature: String,
    me: String,
    rpcUrl: String,
    version: Int,
    onSignText: (String) -> Unit,
    onPickFile: () -> Unit,
    onCopy: (String) -> Unit,
    onCredential: () -> Unit,
    onRemove: () -> Unit,
    onSite: () -> Unit,
    onRelease: () -> Unit
) {
    var signText by rememberSaveable { mutableStateOf("") }
    var showSign by rememberSaveable { mutableStateOf(false) }
    var showTechnical by rememberSaveable { mutableStateOf(false) }
    // ¿El asiento ya está sentado en ESTA identidad? Desconocido hasta leer → sin acción.
    var seatedHere by remember(key.fingerprint) { mutableStateOf(false) }
    var foreign by remember(key.fingerprint) { mutableStateOf(false) }
    var seatNote by remember(key.fingerprint) { mutableStateOf("Leyendo el asiento…") }
    // La cara del certificado: lo que el usuario reconoce.
    val face = remember(key.subject, key.notAfter) { certFace(key.subject, key.notAfter) }
    // Any kind other than "FIREL", including an empty one, is labeled as FIEL.
    val kindLabel = if (key.kind == "FIREL") "FIREL · INE" else "FIEL · SAT"
    val status = if (face.current) "Vigente · ${face.untilLabel}" else "Vencida · ${face.untilLabel}"

    // Compose cancels and restarts this effect whenever one of its keys changes. Bumping `version`
    // is how the caller forces a fresh read after a seat is taken or revoked.
    LaunchedEffect(key.fingerprint, me, version, rpcUrl) {
        // The read runs on the IO dispatcher. A null result is treated as a failed read.
        val view = withContext(Dispatchers.IO) { readStoredKeyView(rpcUrl, key) }
        // `now` is in seconds, the same unit `expiresAt` is compared in. Example: `expiresAt` 1000
        // with `now` 999 is active, while `expiresAt` equal to `now` is not.
        val now = System.currentTimeMillis() / 1000
        // A missing view or holder becomes an empty string, which can never count as active.
        val holder = view?.holder ?: ""
        val active = holder.isNotBlank() && (view?.expiresAt ?: 0L) > now
        // The identity match ignores case, so a holder of "ABC" matches `me` of "abc".
        seatedHere = active && holder.equals(me, ignoreCase = true)
        // An expired seat held by another identity sets neither flag, so that key is treated as
        // free.
        foreign = active && !seatedHere
        // The null check comes first so a failed read reports the error. In that case both flags
        // are already false.
        seatNote = when {
            view == null -> "No pude leer el asiento."
            !active -> "Esta llave todavía no ocupa un asiento."
            seatedHere -> "Asiento de esta identidad. Puedes revocarlo y sentarlo de nuevo."
            else -> "Esta llave ya está sentada en otra identidad. Revócala para poder sentarla aquí."
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = CiGo.surfaceLow
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = kindLabel,
                    color = CiGo.primary,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = status,
                    color = if (face.current) CiGo.primary else CiGo.warning,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Text(
                text = face.name.ifBlank { "Certificado en la bóveda" },
                modifier = Modifier.padding(top = 10.dp),
                color = CiGo.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            if (face.rfc.isNotBlank()) {
                Text(
                    text = "RFC ${face.rfc}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = CiGo.onSurfaceVariant
                )
            }
            if (face.curp.isNotBlank()) {
                Text(
                    text = "CURP ${face.curp}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = CiGo.onSurfaceVariant
                )
            }
            // La huella queda a la vista, con botón para copiarla.
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only the shortened fingerprint is shown, but the full fingerprint is what gets
                // copied.
                Text(
                    text = "Huella ${shortFingerprint(key.fingerprint)}",
                    modifier = Modifier.weight(1f),
                    color = CiGo.onSurfaceVariant
                )
                TextButton(onClick = { onCopy(key.fingerprint) }) { Text("Copiar", color = CiGo.primary) }
            }
            Text(
                text = seatNote,
                modifier = Modifier.padding(top = 4.dp),
                color = CiGo.onSurfaceVariant
            )
            // Los campos completos de la FIEL quedan en "datos técnicos", plegados.
            TextButton(
                onClick = { showTechnical = !showTechnical },
                modifier = Modifier.padding(top = 2.dp)
            ) {
                Text(
                    text = if (showTechnical) "Ocultar datos técnicos" else "Datos técnicos del certificado",
                    color = CiGo.primary
                )
            }
            // Blank fields are skipped inside TechnicalLine, so this list may show fewer than six
            // entries.
            if (showTechnical) {
                TechnicalLine("Sujeto", key.subject)
                TechnicalLine("Emisor", key.issuer)
                TechnicalLine("Serie", key.serial)
                TechnicalLine("Desde", key.notBefore)
                TechnicalLine("Hasta", key.notAfter)
                TechnicalLine("Huella", key.fingerprint)
            }
        }
    }

    Text(
        text = "Credencial de posesión",
        modifier = Modifier.padding(top = 22.dp),
        color = CiGo.onSurface,
        style = MaterialTheme.typography.titleMedium
    )
    // When the seat belongs to another identity, the explanatory text is replaced with the reason
    // the credential is blocked.
    Text(
        text = if (foreign)
            "Mientras el asiento sea de otra identidad, esta llave no entra a la cartera."
        else
            "Demuestra que esta llave está en este teléfono y la liga a tu identidad de CiGo. " +
                "El certificado va dentro, así que quien la verifica ve el nombre y los datos fiscales.",
        modifier = Modifier.padding(top = 6.dp),
        color = CiGo.onSurfaceVariant
    )
    // Revocar el asiento: igual para la propia identidad y la ajena. Al vencer también queda libre.
    if (seatedHere || foreign) {
        // This button shows only when an active seat was read, whether it is this identity's or
        // another's. It stays hidden while the seat is unread, unreadable or free.
        Button(
            onClick = onRelease,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) {
            Text(if (busy) "Firmando…" else "Revocar asiento")
        }
    }
    // The credential is disabled only for a foreign seat. A failed read leaves `foreign` false, so
    // the button stays enabled.
    Button(
        onClick = onCredential,
        enabled = !busy && !foreign,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    ) {
        Text(if (busy) "Creando…" else "Guardar credencial")
    }
    // Site activation is hidden rather than disabled when the seat belongs to another identity.
    if (!foreign) {
        OutlinedButton(
            onClick = onSite,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        ) {
            Text("Activar sitio público")
        }
    }

    // Firmar: texto o un archivo que elige el usuario.
    Text(
        text = "Firma",
        modifier = Modifier.padding(top = 22.dp),
        color = CiGo.onSurface,
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        text = "La firma sale de la llave guardada aquí.",
        modifier = Modifier.padding(top = 6.dp),
        color = CiGo.onSurfaceVariant
    )
    // File choice and signing are left to the caller. This button only starts the picker.
    Button(
        onClick = onPickFile,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
    ) {
        Text("Firmar un archivo")
    }
    OutlinedButton(onClick = { showSign = !showSign }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(if (showSign) "Ocultar texto" else "Firmar un texto")
    }
    if (showSign) {
        OutlinedTextField(
            value = signText,
            onValueChange = { signText = it },
            label = { Text("Texto") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        // The current text is sent as-is and not cleared, so it stays for another signature. Blank
        // text keeps the button disabled.
        Button(
            onClick = { onSignText(signText) },
            enabled = !busy && signText.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        ) {
            Text("Firmar")
        }
    }
    // The signature shown is whatever the caller last produced, from either a file or a text.
    if (signature.isNotBlank()) {
        Text(text = signature, modifier = Modifier.padding(top = 12.dp), color = CiGo.onSurface, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { onCopy(signature) }) { Text("Copiar firma", color = CiGo.primary) }
    }
    // Removal is left entirely to the caller.
    TextButton(onClick = onRemove, modifier = Modifier.padding(top = 8.dp)) {
        Text("Eliminar llave de la bóveda", color = CiGo.warning)
    }
}

/**
 * Shows one labeled certificate field. It returns before drawing anything when the value is blank,
 * so no bare label appears.
 */
@Composable
private fun TechnicalLine(label: String, value: String) {
    if (value.isBlank()) return
    Text(
        text = label,
        modifier = Modifier.padding(top = 8.dp),
        color = CiGo.primary,
        style = MaterialTheme.typography.labelMedium
    )
    Text(text = value, color = CiGo.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
