/*
 * Holds one call's fields as an immutable data-class value, compared and hashed by all fields;
 * changes come through copy, never mutation.
 */
package app.jalvenex.aura

/**
 * Unset fields take defaults, such as stage 2 and result counts -1.
 */
data class OpenCall(
    val id: String,
    val title: String,
    val detail: String,
    val board: String,
    val place: String,
    val org: String,
    val node: String,
    val schemaKey: String,
    val caso: String = "general",
    val orden: String = "",
    val authority: String,
    val family: Int = 0,
    val secret: Boolean,
    val voted: Boolean,
    val voting: Boolean,
    val stage: Int = 2,
    val opensAt: Long,
    val closesAt: Long,
    val resultSi: Int = -1,
    val resultNo: Int = -1,
    val txHash: String,
    val opciones: List<String> = emptyList(),
    val tallyKeyHash: String = "",
    val eligible: Boolean = true,
    val contract: String = "",
    val sponsor: String = "",
)
