/*
 * Closed set of frame commands, each carrying only the fields parseDoorApdu extracts; UnknownAid
 * and Unsupported stand for a foreign SELECT and for anything unparsable, so a `when` over
 * DoorApdu needs no else branch.
 */
package app.jalvenex.aura.protocol

/** Comandos que el marco envía al portador por APDU. */
sealed class DoorApdu {
    data object Select : DoorApdu()
    data object UnknownAid : DoorApdu()
    data class Identify(val challenge: ByteArray) : DoorApdu() // reto de 16 B
    data class Present(val challenge: ByteArray, val place: String = "") : DoorApdu() // 16 B + lugar UTF-8
    data object Show : DoorApdu()
    data class Read(val offset: Int, val length: Int) : DoorApdu()
    data class Begin(val length: Int) : DoorApdu()
    data class Write(val offset: Int, val bytes: ByteArray) : DoorApdu()
    data object Commit : DoorApdu()
    data object Unsupported : DoorApdu()
}
