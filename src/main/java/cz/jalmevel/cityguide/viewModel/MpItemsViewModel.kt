/*
 * Loads map items either by slug or by a custom URL and derives screen state from the result.
 * Setting slugname or customUrl starts a repository fetch through switchMap, and a null value
 * gives an absent source instead. The loading, basicConf, filterConf and error mediators each
 * listen to both responses. filteredItems also listens to filterConf, so the list is re-filtered
 * when either the data or the checked categories change. Every derived property is lazy, so its
 * chain of sources is built on first access.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

/**
 * isForUser reaches only the slug-based fetch; the custom-URL fetch does not take it.
 */
class MpItemsViewModel(isForUser: Boolean = false) : ViewModel() {

    val slugname: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val customUrl: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    val mpResponseSlugName: LiveData<Resource<MPItemsResponse>> by lazy {
        // switchMap drops the previous repository source whenever slugname changes, so only the
        // latest slug's result reaches observers.
        Transformations.switchMap(slugname) {
            slug ->
            return@switchMap if (slug == null) {
                AbsentLiveData.create<Resource<MPItemsResponse>>()
            }
            else MPItemsRepository.fetchMpItems(slug, isForUser)
        }
    }

    val mpResponseCustomUrl: LiveData<Resource<MPItemsResponse>> by lazy {
        Transformations.switchMap(customUrl) {
            url ->
            return@switchMap if (url == null) {
                AbsentLiveData.create<Resource<MPItemsResponse>>()
            }
            else MPItemsRepository.fetchMpItemsCustomUrl(url)
        }
    }

    /**
     * Both sources write the same flag, so the latest emission from either decides it; e.g. a slug
     * SUCCESS arriving after a custom-URL LOADING posts false.
     */
    val loading by lazy {
        MediatorLiveData<Boolean>().apply {
            addSource(mpResponseSlugName) {
                resource ->
                postValue(resource.status == Status.LOADING)
            }
            addSource(mpResponseCustomUrl) {
                resource ->
                postValue(resource.status == Status.LOADING)
            }
        }
    }

    val basicConf by lazy {
        MediatorLiveData<BasicConf>().apply {
            addSource(mpResponseSlugName) {
                resource ->
                if (resource.status != Status.LOADING && this.value == null) postValue(resource.data?.basicConf)
            }
            addSource(mpResponseCustomUrl) {
                    resource ->
                if (resource.status != Status.LOADING && this.value == null) postValue(resource.data?.basicConf)
            }
        }
    }

    val filterConf by lazy {
        MediatorLiveData<FilterConf>().apply {
            addSource(mpResponseSlugName) {
                resource ->
                if (resource.status != Status.LOADING) {
                    if (this.value == null) postValue(resource.data?.filterConf)
                    else {
                        if (resource.data?.filterConf != this.value) postValue(resource.data?.filterConf) }
                }
            }
            addSource(mpResponseCustomUrl) {
                    resource ->
                if (resource.status != Status.LOADING) {
                    if (this.value == null) postValue(resource.data?.filterConf)
                    else {
                        if (resource.data?.filterConf != this.value) postValue(resource.data?.filterConf) }
                }
            }
        }
    }



    val ITEMS_BASIC = "ITEMS_BASIC"


    val shouldZoomMap = HashMap<String, Boolean>()

    // Items that belong to at least one checked subcategory or checked main category
    val filteredItems by lazy {
        MediatorLiveData<List<MPItem>?>().apply {

            // Keeps items whose category ids match any checked subcategory or checked main
            // category; e.g. an item with categories [5, 9] stays if subcategory 9 is checked.
            // Items with null categories are dropped. If filterConf holds no value, no item
            // matches, so the result is an empty list rather than null.
            fun createResponse(resource: Resource<MPItemsResponse>) {
                if (resource.status != Status.LOADING) {
                    val filteredCats = filterConf.value?.categories?.flatMap { it.subCategories?: listOf() }?.filter { it.checked }
                    val filteredMainCats = filterConf.value?.categories?.filter { it.main?.checked == true }?.map { it.main }
                    // The slug response is used whenever it holds a value, whichever source
                    // emitted, so custom-URL items are filtered only when no slug response exists.
                    val items = (mpResponseSlugName.value ?: mpResponseCustomUrl.value)?.data?.items?.filter {
                        it.categories?.any {
                            cat -> filteredCats?.any { it.id == cat } == true  || filteredMainCats?.any { it?.id == cat } == true
                        } == true
                    }
                    postValue(items)
                }
            }

            addSource(mpResponseSlugName) {
                resource -> createResponse(resource)
            }
            addSource(mpResponseCustomUrl) {
                    resource -> createResponse(resource)
            }
            // A null filter config leaves the last posted list unchanged; otherwise the same
            // matching as createResponse is applied to the current response.
            addSource(filterConf) {
                filters ->
                if (filters == null) return@addSource
                else {
                    val filteredCats = this@MpItemsViewModel.filterConf.value?.categories?.flatMap { it.subCategories?: listOf() }?.filter { it.checked }
                    val filteredMainCats = this@MpItemsViewModel.filterConf.value?.categories?.filter { it.main?.checked == true }?.map { it.main }
                    val items = (mpResponseSlugName.value ?: mpResponseCustomUrl.value)?.data?.items?.filter {
                        it.categories?.any {
                                cat -> filteredCats?.any { it.id == cat } == true  || filteredMainCats?.any { it?.id == cat } == true
                        } == true
                    }
                    postValue(items)
                }
            }
        }
    }

    val error by lazy {
        MediatorLiveData<MPError>().apply {
            fun createErrorHandler(resource: Resource<MPItemsResponse>) {
                // Only ERROR creates an error, and later successful or loading responses do not
                // clear it. The value is set directly rather than posted, unlike the other
                // mediators.
                if (resource.status == Status.ERROR) {
                    // TODO custom
                    this.value = MPError("CODEEEE", resource.message.toString())
                }
            }
            addSource(mpResponseCustomUrl) {
                resource ->
                createErrorHandler(resource)
            }
            addSource(mpResponseSlugName) {
                resource ->
                createErrorHandler(resource)
            }
        }
    }
}
