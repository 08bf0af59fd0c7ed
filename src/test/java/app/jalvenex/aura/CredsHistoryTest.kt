/*
 * Records three credential uses in a temporary file, then checks how loadHistory groups them into
 * bursts, how usesFor matches the hash, and how single rows and then all rows are removed.
 */
package app.jalvenex.aura

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The presentation history: bursts and removal. */
@RunWith(RobolectricTestRunner::class)
class CredsHistoryTest {
    @get:Rule
    val dir = TemporaryFolder()

    @Test
    fun twoUsesAtOnePlaceAreOneBurstAndDropHistoryRemovesOne() {
        val file = File(dir.root, "usos.json")
        recordUse(file, "0xaa", "Caseta", "did:jalvenex:hardhat:0x1")
        // The pause gives each use its own timestamp.
        Thread.sleep(5)
        recordUse(file, "0xaa", "Caseta", "did:jalvenex:hardhat:0x1")
        Thread.sleep(5)
        recordUse(file, "0xaa", "Biblioteca", "did:jalvenex:hardhat:0x1")
        val rows = loadHistory(file)
        // Newest first, the Biblioteca use stands alone and the two Caseta uses form one burst.
        assertEquals(listOf(1, 2), historyBursts(rows).map { it.size })
        // "0xAA" matches uses recorded as "0xaa".
        assertEquals(3, usesFor(file, "0xAA").size)
        // rows[1] is a Caseta use, removed by its raw entry.
        dropHistory(file, listOf(rows[1].raw))
        assertEquals(listOf("Biblioteca", "Caseta"), loadHistory(file).map { it.place })
        clearHistory(file)
        assertEquals(0, loadHistory(file).size)
    }
}
