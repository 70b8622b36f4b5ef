/*
 * Downloads data in viewModelScope and posts true to szzdLoaded only when the coroutine is still
 * active and CatalogRepository reports LOADED with valid data. Otherwise the value keeps its
 * previous state.
 */
package org.dravenex.szmj.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.state.LoadState
import app.catalog.CatalogRepository
import app.util2.Logger
import app.util2.UrlValidator

class MainActivityViewModel : ViewModel() {

    class Factory: ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always returns a new MainActivityViewModel cast to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) = MainActivityViewModel() as T
    }

    /**
     * Null means no success yet; only true is ever posted, never false.
     */
    private val szzdLoaded = MutableLiveData<Boolean?>(null)

    fun getSzzdLoaded(): MutableLiveData<Boolean?> {
        return szzdLoaded
    }

    /**
     * Holds only the latest launch, so a repeated getSzzdData call leaves earlier jobs
     * uncancellable here.
     */
    private var szzdJob: Job? = null

    fun getSzzdData() {
        szzdJob = viewModelScope.launch {
            val downloadResult = UrlValidator.downloadSzzd()
            Logger.log("MAVM-getSzzdData-launch's result[isActive, downloadOk, isSzzdDataValid] = ${isActive} ${downloadResult} ${CatalogRepository.isDataValid()}")
            // downloadResult is only logged; success depends on repository state instead.
            if (isActive &&
                CatalogRepository.loadState == LoadState.LOADED &&
                CatalogRepository.isDataValid()) {
                szzdLoaded.postValue(true)
            }
        }
    }

    fun cancelSzzdJob() {
        // Does nothing if getSzzdData was never called.
        szzdJob?.cancel()
    }
}
