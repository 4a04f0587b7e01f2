/*
 * Holds Compose state for the movie screen. load() runs at construction, fetches VOD categories
 * from the container's repository, then calls selectCategory() with the first category or "all".
 * selectCategory() cancels any earlier stream fetch and reloads the list. loading tracks the
 * category fetch and loadingMovies tracks the stream fetch.
 */
package vip.sevenmedia.player.ui.vod

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.Category
import vip.sevenmedia.player.data.model.VodStream

class MoviesViewModel : ViewModel() {
    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    var selectedCategoryId by mutableStateOf("all")
        private set
    var movies by mutableStateOf<List<VodStream>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var loadingMovies by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var job: Job? = null

    init { load() }

    fun load() {
        val repo = App.container.repository
        if (repo == null) {
            loading = false
            error = "Filmele necesită o listă Xtream (get.php). Lista ta e M3U simplă — doar Live TV."
            return
        }
        loading = true; error = null
        viewModelScope.launch {
            repo.vodCategories()
                .onSuccess { cats ->
                    categories = cats
                    loading = false
                    // With an empty category list this falls back to "all", which selectCategory
                    // sends to vodStreams as a null filter.
                    selectCategory(cats.firstOrNull()?.categoryId ?: "all")
                }
                .onFailure { loading = false; error = "Nu pot încărca filmele" }
        }
    }

    fun selectCategory(id: String) {
        selectedCategoryId = id
        // The selection is stored before this check, so it changes even when there is no
        // repository to fetch from.
        val repo = App.container.repository ?: return
        // Cancelling the previous job stops an older, slower request from overwriting movies after
        // another category is picked.
        job?.cancel()
        loadingMovies = true
        movies = emptyList()
        error = null
        job = viewModelScope.launch {
            repo.vodStreams(if (id == "all") null else id)
                .onSuccess { movies = it; loadingMovies = false }
                .onFailure { loadingMovies = false; error = "Nu pot încărca filmele" }
        }
    }
}
