/*
 * A function object that returns the activity's ViewModelStore on every call.
 */
package org.dravenex.szmj.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityStoreProvider(private val activity: ComponentActivity):
    (() -> ViewModelStore) {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
