/*
 * Integer codes identifying each selectable map engine.
 */
package lib.maps.provider

/** The map engines a user can choose from. */
object MapProvider {
    const val MAP_PROVIDER_GOOGLE = 1
    const val MAP_PROVIDER_OSM = 2
}
