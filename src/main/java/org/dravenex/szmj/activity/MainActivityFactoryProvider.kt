/*
 * A function object that returns the activity's default ViewModelProvider.Factory on every call.
 */
package org.dravenex.szmj.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityFactoryProvider(private val activity: ComponentActivity):
    (() -> ViewModelProvider.Factory) {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
