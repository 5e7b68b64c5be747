// Stand-in for Cobblemon's observables, written from the mod's calls: subscribers run in
// priority order.
package com.cobblemon.mod.common.api.reactive

import com.cobblemon.mod.common.api.Priority

open class SimpleObservable<T> {
    private val subscribers = mutableListOf<Pair<Priority, (T) -> Unit>>()

    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) {
        subscribers += priority to handler
    }

    fun emit(value: T): T {
        subscribers.sortedBy { it.first }.forEach { it.second(value) }
        return value
    }
}

/** A value with a getter, as Pokemon.storeCoordinates. */
class SettableObservable<T>(private var value: T) {
    fun get(): T = value
    fun set(newValue: T) {
        value = newValue
    }
}
