// Compile-time stand-in for Play services' Task (see FirebaseMessaging.kt beside it): a finished task.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

class Task<T>(private val result: T) {
    /**
     * Calls the listener at once, inside this call; Play services' Task delivers it later on the
     * main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply { listener.onSuccess(result) }
}
