// Stand-in for Google's Firebase Firestore Android SDK (com.google.firebase.firestore), which no registry here serves.
// Small value types, enums and interfaces. Written from the callers (the app and FirebaseUI firestore 8.0.2).
package com.google.firebase.firestore

/** Marks a model class whose extra stored properties (without a setter) are ignored by toObject. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

/** A failed Firestore operation. */
class FirebaseFirestoreException(message: String) : Exception(message)

enum class MetadataChanges { EXCLUDE, INCLUDE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/** A latitude/longitude pair, compared by value. */
class GeoPoint(val latitude: Double, val longitude: Double) {
    init {
        require(!latitude.isNaN() && latitude >= -90.0 && latitude <= 90.0) { "Latitude must be in the range of [-90, 90]" }
        require(!longitude.isNaN() && longitude >= -180.0 && longitude <= 180.0) { "Longitude must be in the range of [-180, 180]" }
    }

    override fun equals(other: Any?): Boolean =
        other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}

/** One change in a query's result; the indexes are relative to the list after the previous change. */
class DocumentChange internal constructor(
    val document: QueryDocumentSnapshot,
    val type: Type,
    val oldIndex: Int,
    val newIndex: Int
) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
