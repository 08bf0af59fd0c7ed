/*
 * Enriches a contact via the activity, returning the original if anything throws.
 */
package app.jalvenex.aura

fun enrichContactOrKeep(contacto: Contacto, activity: MainActivity): Contacto =
    try {
        activity.enrichContact(contacto)
    } catch (_: Throwable) {
        contacto
    }
