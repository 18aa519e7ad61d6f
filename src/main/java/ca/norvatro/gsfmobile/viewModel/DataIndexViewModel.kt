/*
 * Holds an integer index for UI observers: refreshIndex writes the private mutable value, and
 * index exposes it read-only as LiveData.
 */
package ca.norvatro.gsfmobile.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DataIndexViewModel : ViewModel() {

    private val _index = MutableLiveData<Int>()

    fun refreshIndex(newIndex: Int){
        _index.value = newIndex
    }

    val index: LiveData<Int>
        get() = _index
}
