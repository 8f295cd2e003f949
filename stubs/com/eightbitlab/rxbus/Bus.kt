// Stand-in for RxBus (com.eightbitlab:rxbus), which no registry here serves: an event bus on RxJava 2,
// delivering on the sender's thread; only the members this app calls.
package com.eightbitlab.rxbus

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

object Bus {
    @PublishedApi
    internal val bus = PublishSubject.create<Any>().toSerialized()
    private val subscriptions = HashMap<Any, CompositeDisposable>()

    fun send(event: Any) {
        bus.onNext(event)
    }

    inline fun <reified T : Any> observe(): Observable<T> = bus.ofType(T::class.java)

    /** Disposes every subscription registered for [subscriber]. */
    fun unregister(subscriber: Any) {
        synchronized(subscriptions) { subscriptions.remove(subscriber) }?.dispose()
    }

    internal fun register(subscriber: Any, disposable: Disposable) {
        synchronized(subscriptions) { subscriptions.getOrPut(subscriber) { CompositeDisposable() }.add(disposable) }
    }
}

/** Keeps this subscription until [Bus.unregister] is called for [subscriber]. */
fun Disposable.registerInBus(subscriber: Any) = Bus.register(subscriber, this)
