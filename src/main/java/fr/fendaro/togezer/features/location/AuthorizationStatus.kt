/*
 * Four possible states of location authorization, with no behavior attached to them.
 */
package fr.fendaro.togezer.features.location

enum class AuthorizationStatus {
    NotDetermined,
    Denied,
    AuthorizedWhenInUse,
    AuthorizedAlways
}
