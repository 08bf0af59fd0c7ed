/*
 * Returns cached boletos from the file, minus those whose passId is in the hidden set.
 */
package app.jalvenex.aura

import androidx.compose.runtime.MutableState
import java.io.File

fun cachedBoletos(cacheFile: File, hidden: MutableState<Set<Long>>): List<Boleto> =
    readCachedBoletos(cacheFile).filter { it.passId !in hidden.value }
