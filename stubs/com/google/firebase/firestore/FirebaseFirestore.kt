// Stand-in for Cloud Firestore, which no package registry serves: a small in-memory document store
// with just the members this app calls. Writes answer with real play-services Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    /** Stored documents by path, such as "groups/g/lists/l/items/i". */
    val documents = ConcurrentHashMap<String, Map<String, Any?>>()

    /** While set, every write fails with it, as a store that refuses writes would. */
    @Volatile
    var writeFailure: Exception? = null

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference(private val firestore: FirebaseFirestore, val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    /** Replaces the document with [data]. */
    fun set(data: Map<String, Any?>): Task<Void> = write { resolve(data) }

    /** Changes the given fields of an existing document; fails when there is none. */
    fun update(data: Map<String, Any?>): Task<Void> = write { current ->
        (current ?: throw IllegalStateException("No document to update: $path")) + resolve(data)
    }

    private fun write(change: (Map<String, Any?>?) -> Map<String, Any?>): Task<Void> = try {
        firestore.writeFailure?.let { throw it }
        firestore.documents.compute(path) { _, current -> change(current) }
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun resolve(data: Map<String, Any?>): Map<String, Any?> {
        val now = Date()
        return data.mapValues { (_, value) -> if (value === FieldValue.SERVER_TIMESTAMP) now else value }
    }
}

class FieldValue private constructor() {
    companion object {
        internal val SERVER_TIMESTAMP = FieldValue()

        /** Becomes the time of the write when stored. */
        @JvmStatic
        fun serverTimestamp() = SERVER_TIMESTAMP
    }
}
