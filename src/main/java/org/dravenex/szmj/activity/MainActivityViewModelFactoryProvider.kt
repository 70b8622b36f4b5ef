/*
 * A singleton function object that creates a new MainActivityViewModel.Factory on every call.
 */
package org.dravenex.szmj.activity

import androidx.lifecycle.ViewModelProvider

object MainActivityViewModelFactoryProvider : (() -> ViewModelProvider.Factory) {
    override fun invoke(): ViewModelProvider.Factory {
        return MainActivityViewModel.Factory()
    }
}
