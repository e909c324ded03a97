// Stand-in for com.google.firebase.storage.UploadTask: the upload started by
// StorageReference.putFile of the FirebaseStorage stand-in, a Task of play-services-tasks whose
// listener methods return the UploadTask itself so they chain in any order.
package com.google.firebase.storage

import android.app.Activity
import android.app.Application
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Has no pause, resume or cancel, and no paused or canceled listeners, all of which the real
 * UploadTask, a StorageTask, provides.
 */
class UploadTask internal constructor(
    private val reference: StorageReference,
    private val uri: Uri
) : Task<UploadTask.TaskSnapshot>() {

    /** The state of an upload: bytes sent so far, bytes in all, and, once stored, the metadata. */
    class TaskSnapshot internal constructor(
        val bytesTransferred: Long,
        val totalByteCount: Long,
        val metadata: StorageMetadata?
    )

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val delegate: Task<TaskSnapshot> = source.task
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<in TaskSnapshot>>()

    /** Does the upload; called on the main looper by [StorageReference.putFile]. */
    internal fun run() {
        val bytes: ByteArray = try {
            val application = currentApplication()
                ?: throw IllegalStateException("No application to read $uri with")
            val input = application.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException("Cannot open $uri")
            input.use { it.readBytes() }
        } catch (e: Exception) {
            // The task fails with the raw exception, not wrapped in a StorageException as the real
            // upload's failure is.
            source.setException(e)
            return
        }
        val total = bytes.size.toLong()
        reference.storage.store(
            reference.fullPath,
            FirebaseStorage.StoredObject(bytes, UUID.randomUUID().toString())
        )
        val snapshot = TaskSnapshot(total, total, StorageMetadata(reference))
        // Progress listeners get only this one final snapshot, whereas the real task reports
        // progress repeatedly as chunks are sent.
        for (listener in progressListeners) listener.onProgress(snapshot)
        source.setResult(snapshot)
    }

    /** Called with a snapshot of the counts as the upload goes on (here once, when all is sent). */
    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>): UploadTask {
        progressListeners.add(listener)
        return this
    }

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        delegate.addOnSuccessListener(listener)
        return this
    }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        delegate.addOnSuccessListener(executor, listener)
        return this
    }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        delegate.addOnSuccessListener(activity, listener)
        return this
    }

    override fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        delegate.addOnFailureListener(listener)
        return this
    }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): UploadTask {
        delegate.addOnFailureListener(executor, listener)
        return this
    }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): UploadTask {
        delegate.addOnFailureListener(activity, listener)
        return this
    }

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): UploadTask {
        delegate.addOnCompleteListener { listener.onComplete(this) }
        return this
    }

    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): UploadTask {
        delegate.addOnCompleteListener(executor) { listener.onComplete(this) }
        return this
    }

    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>): UploadTask {
        delegate.addOnCompleteListener(activity) { listener.onComplete(this) }
        return this
    }

    /**
     * With no cancel here this is always false, whereas the real task can be cancelled.
     */
    override fun isComplete(): Boolean = delegate.isComplete

    override fun isSuccessful(): Boolean = delegate.isSuccessful

    override fun isCanceled(): Boolean = delegate.isCanceled

    override fun getResult(): TaskSnapshot? = delegate.result

    override fun <X : Throwable> getResult(exceptionType: Class<X>): TaskSnapshot? = delegate.getResult(exceptionType)

    override fun getException(): Exception? = delegate.exception

    private companion object {
        /** The running application: no Context is handed to putFile, so ask ActivityThread. */
        fun currentApplication(): Application? =
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Application?
    }
}
