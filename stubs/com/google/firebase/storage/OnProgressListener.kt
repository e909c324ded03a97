// Stand-in for com.google.firebase.storage.OnProgressListener: told how far an upload of the
// FirebaseStorage stand-in has got.
package com.google.firebase.storage

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}
