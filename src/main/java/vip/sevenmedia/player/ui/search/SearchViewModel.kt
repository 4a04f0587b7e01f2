package vip.sevenmedia.player.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.LiveStream
import vip.sevenmedia.player.data.model.VodStream

class SearchViewModel : ViewModel() {

    var query by mutableStateOf("")
        private set
    var liveResults by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var movieResults by mutableStateOf<List<VodStream>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set

    private var liveAll: List<LiveStream> = emptyList()
    private var moviesAll: List<VodStream> = emptyList()

    init {
        val repo = App.container.repository
        // Live and VOD load one after another; a null repository or failed result leaves that list
        // empty, and loading clears only after both. A query typed meanwhile is run again on them.
        viewModelScope.launch {
            liveAll = repo?.liveStreams()?.getOrDefault(emptyList()) ?: emptyList()
            moviesAll = repo?.vodStreams()?.getOrDefault(emptyList()) ?: emptyList()
            loading = false
            onQuery(query)
        }
    }

    /**
     * A query typed before loading finishes filters empty lists until the data arrives.
     */
    fun onQuery(q: String) {
        query = q
        if (q.isBlank()) {
            liveResults = emptyList()
            movieResults = emptyList()
        } else {
            // Case-insensitive substring match, with each list capped at 50.
            liveResults = liveAll.filter { it.name.contains(q, ignoreCase = true) }.take(50)
            movieResults = moviesAll.filter { it.name.contains(q, ignoreCase = true) }.take(50)
        }
    }
}
