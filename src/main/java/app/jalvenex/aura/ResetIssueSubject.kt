/*
 * Moves a received recipient into the issuing form and clears it from the activity.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState

/**
 * Fija el destinatario recibido y deja de emitir para uno mismo.
 */
fun resetIssueSubject(
    arrived: String,
    activity: MainActivity,
    subjectState: MutableState<String>,
    paraMiState: MutableState<Boolean>,
) {
    // A blank value leaves all three states untouched.
    if (arrived.isBlank()) return
    subjectState.value = arrived
    paraMiState.value = false
    activity.issueSubject = ""
}
