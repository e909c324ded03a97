// Stand-in for com.google.firebase.storage.StorageMetadata: what is known about an uploaded
// object of the FirebaseStorage stand-in.
package com.google.firebase.storage

/**
 * Holds only the reference here; the real class also reports size, name, content type and more.
 */
class StorageMetadata internal constructor(
    /** The reference the object was stored under. */
    val reference: StorageReference?
)
