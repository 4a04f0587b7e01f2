package vip.sevenmedia.player.ui.series

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.Category
import vip.sevenmedia.player.data.model.Episode
import vip.sevenmedia.player.data.model.SeriesInfo
import vip.sevenmedia.player.data.model.SeriesItem

class SeriesViewModel : ViewModel() {
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var selectedCategoryId by mutableStateOf("all"); private set
    /** The search text the empty-list message names; nothing sets it yet. */
    var query by mutableStateOf(""); private set
    var seriesList by mutableStateOf<List<SeriesItem>>(emptyList()); private set
    /**
     * Starts true because init calls load() immediately.
     */
    var loading by mutableStateOf(true); private set
    var loadingList by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    // detail
    var detailInfo by mutableStateOf<SeriesInfo?>(null); private set
    var seasons by mutableStateOf<Map<String, List<Episode>>>(emptyMap()); private set
    var loadingDetail by mutableStateOf(false); private set

    private var job: Job? = null
    private var detailJob: Job? = null

    init { load() }

    fun load() {
        val repo = App.container.repository
        if (repo == null) {
            loading = false; error = "Serialele necesită o listă Xtream (get.php). Lista ta e M3U simplă — doar Live TV."
            return
        }
        loading = true; error = null
        viewModelScope.launch {
            repo.seriesCategories().onSuccess {
                categories = it; loading = false
                // An empty category list falls back to "all".
                selectCategory(it.firstOrNull()?.categoryId ?: "all")
            }.onFailure { loading = false; error = "Nu pot încărca serialele" }
        }
    }

    fun selectCategory(id: String) {
        selectedCategoryId = id
        val repo = App.container.repository ?: return
        // Cancelling the previous request stops a slower response for an earlier category from
        // overwriting the list of the one now selected.
        job?.cancel()
        loadingList = true; seriesList = emptyList(); error = null
        job = viewModelScope.launch {
            // The "all" sentinel is passed as a null filter rather than as a category id.
            // FAVORITES lists the series whose ids are among the stored favorites.
            val res = if (id == FAVORITES) {
                val fav = App.container.sessionStore.favorites()
                repo.series(null).map { list -> list.filter { it.seriesId in fav } }
            } else repo.series(if (id == "all") null else id)
            res
                .onSuccess { seriesList = it; loadingList = false }
                .onFailure { loadingList = false; error = "Nu pot încărca serialele" }
        }
    }

    fun openDetail(seriesId: Int) {
        val repo = App.container.repository ?: return
        // Clearing the old detail first keeps the previous series hidden while the new one loads;
        // a failure leaves it empty and sets no error.
        // Cancelling the previous request keeps a late answer from showing a closed or other series.
        detailJob?.cancel()
        loadingDetail = true; detailInfo = null; seasons = emptyMap()
        detailJob = viewModelScope.launch {
            repo.seriesInfo(seriesId).onSuccess { (info, ep) ->
                detailInfo = info; seasons = ep; loadingDetail = false
            }.onFailure { loadingDetail = false }
        }
    }
    fun closeDetail() { detailJob?.cancel(); detailInfo = null; seasons = emptyMap() }

    companion object {
        const val FAVORITES = "fav"
    }
}
