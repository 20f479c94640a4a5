/*
 * Loads comments for one item: setting itemId starts a repository fetch through commentsRes, and
 * comments republishes only the successful results. Each derived value is built lazily on first
 * access.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class MpItemViewModel : ViewModel() {

    val itemId: MutableLiveData<Long> by lazy { MutableLiveData<Long>() }


    val commentsRes: LiveData<Resource<MpCommentsRes>> by lazy {
        // switchMap drops the previous fetch whenever itemId changes, so only the newest id's
        // results get through; a null id maps to AbsentLiveData.create() and skips the repository
        // call.
        Transformations.switchMap(itemId) {
            if (it == null) {
                AbsentLiveData.create()
            } else {
                MPItemsRepository.fetchComments(it)
            }
        }
    }

    val comments: MediatorLiveData<MpCommentsRes> by lazy {
        MediatorLiveData<MpCommentsRes>().apply {
            addSource(commentsRes) {
                if (it.status == Status.SUCCESS) {
                    // Because of the safe call, a SUCCESS with null data also passes this check
                    // and posts null.
                    if (it.data?.errorCode == null) {
                        postValue(it.data)
                    }
                }
            }

        }
    }

    val loading: MediatorLiveData<Boolean> by lazy {
        MediatorLiveData<Boolean>()
    }

}
