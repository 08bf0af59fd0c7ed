/*
 * Forwards the location request to the activity's askLocation.
 */
package app.jalvenex.aura

fun auraAskLocation(activity: MainActivity) {
    activity.askLocation()
}
