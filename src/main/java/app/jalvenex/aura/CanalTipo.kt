/*
 * Lists the kinds of contact channel that a Canal can have.
 */
package app.jalvenex.aura

enum class CanalTipo { WEB, CORREO, TELEFONO }
