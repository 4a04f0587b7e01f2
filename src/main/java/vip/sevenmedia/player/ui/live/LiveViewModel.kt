/*
 * Holds the state of a live-TV screen: the channels, category rows with counts, the search text,
 * the selected channel and its short program guide. load() fills allChannels and the byCat
 * grouping, either from the container's flat channel list or from the repository, then rebuilds
 * the rows and selects "all". Choosing a category or typing a channel search runs
 * applyChannelFilter. It sets channels and, if no channel is selected yet, picks the first one,
 * which starts a guide fetch. Favorite and recent changes go through sessionStore, then refresh
 * the rows, and the list too when that view is open.
 */
package vip.sevenmedia.player.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.Category
import vip.sevenmedia.player.data.model.EpgListing
import vip.sevenmedia.player.data.model.LiveStream

class LiveViewModel : ViewModel() {

    private var allChannels: List<LiveStream> = emptyList()
    /**
     * Maps a category id to its channels. Only load fills it; rebuildCatRows reads it for counts
     * and baseListFor for lists.
     */
    private val byCat = mutableMapOf<String, List<LiveStream>>()

    var realCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    var catRows by mutableStateOf<List<CatRow>>(emptyList())
        private set

    /**
     * Holds a real category id or one of the ids "all", "fav" and "recent" that baseListFor
     * handles.
     */
    var selectedCategoryId by mutableStateOf("all")
        private set
    var categorySearch by mutableStateOf("")
        private set
    var channelSearch by mutableStateOf("")
        private set

    var channels by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var selectedChannel by mutableStateOf<LiveStream?>(null)
        private set
    var epg by mutableStateOf<List<EpgListing>>(emptyList())
        private set
    var favorites by mutableStateOf<Set<Int>>(emptySet())
        private set
    private var recents: List<Int> = emptyList()

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * selectChannel cancels this before starting a new fetch, so a late guide for an earlier
     * channel cannot overwrite epg.
     */
    private var epgJob: Job? = null

    init { load() }

    fun load() {
        loading = true; error = null

        // Flat mode builds everything locally and returns, so the repository branch never runs.
        if (App.container.flatMode) {
            viewModelScope.launch {
                favorites = App.container.sessionStore.favorites()
                recents = App.container.sessionStore.recents()
                // Flat channels get sequential ids starting at 1 and are grouped by their group name.
                allChannels = App.container.flatChannels.mapIndexed { idx, c ->
                    LiveStream(
                        name = c.name,
                        streamId = idx + 1,
                        streamIcon = c.logo ?: "",
                        categoryId = c.group,
                        directUrl = c.url,
                    )
                }
                byCat.clear()
                byCat.putAll(allChannels.groupBy { it.categoryId })
                // Each group becomes a category whose id and name are both the group string, in
                // the order groups first appear.
                realCategories = byCat.keys.map { Category(categoryId = it, categoryName = it) }
                rebuildCatRows()
                loading = false
                selectCategory("all")
            }
            return
        }

        // With no repository, loading ends with no error set and the lists are left as they were.
        val repo = App.container.repository ?: run { loading = false; return }
        viewModelScope.launch {
            favorites = App.container.sessionStore.favorites()
            recents = App.container.sessionStore.recents()
            val catRes = repo.liveCategories()
            val stRes = repo.liveStreams()
            // An error is shown only when both calls fail. If only categories fail, the "all" row
            // still lists every stream, but no category rows appear.
            if (catRes.isFailure && stRes.isFailure) {
                loading = false; error = "Nu mă pot conecta la server. Verifică rețeaua."; return@launch
            }
            val cats = catRes.getOrElse { emptyList() }
            val sts = stRes.getOrElse { emptyList() }
            allChannels = sts
            byCat.clear(); byCat.putAll(sts.groupBy { it.categoryId })
            realCategories = cats
            rebuildCatRows()
            loading = false
            selectCategory("all")
        }
    }

    private fun rebuildCatRows() {
        val rows = mutableListOf<CatRow>()
        // Rows go in this order: recent (only when not empty), all, favorites, then each real
        // category with its count, or 0 when byCat has no entry.
        if (recents.isNotEmpty()) rows += CatRow("recent", "Recent vizionate", recents.size)
        rows += CatRow("all", "Toate", allChannels.size)
        rows += CatRow("fav", "Favorite", favorites.size)
        realCategories.forEach { c -> rows += CatRow(c.categoryId, c.categoryName, byCat[c.categoryId]?.size ?: 0) }
        catRows = rows
    }

    val visibleCatRows: List<CatRow>
        get() {
            val q = categorySearch
            // Case-insensitive match, computed again on every read.
            return if (q.isBlank()) catRows else catRows.filter { it.name.contains(q, true) }
        }

    /**
     * Only visibleCatRows reacts to this; the channel list is not filtered again.
     */
    fun onCategorySearch(v: String) { categorySearch = v }
    fun onChannelSearch(v: String) { channelSearch = v; applyChannelFilter() }

    fun selectCategory(id: String) {
        selectedCategoryId = id
        applyChannelFilter()
    }

    private fun baseListFor(id: String): List<LiveStream> = when (id) {
        "all" -> allChannels
        "fav" -> allChannels.filter { it.streamId in favorites }
        "recent" -> recents.mapNotNull { rid -> allChannels.firstOrNull { it.streamId == rid } }
        else -> byCat[id] ?: emptyList()
    }

    private fun applyChannelFilter() {
        val base = baseListFor(selectedCategoryId)
        val list = if (channelSearch.isBlank()) base
        else base.filter { it.name.contains(channelSearch, true) }
        channels = list
        // The selection is kept even when the new list no longer holds that channel.
        if (selectedChannel == null) channels.firstOrNull()?.let { selectChannel(it, immediate = false) }
    }

    fun selectChannel(ch: LiveStream, immediate: Boolean = true) {
        selectedChannel = ch
        epgJob?.cancel()
        // Cleared at once so the previous channel's guide is never shown.
        epg = emptyList()
        epgJob = viewModelScope.launch {
            // An automatic pick waits 350 ms, and a newer selection cancels it during that wait.
            if (!immediate) delay(350)
            val repo = App.container.repository ?: return@launch
            val res = repo.shortEpg(ch.streamId, limit = 8)
            // On failure, or with no repository, epg stays empty.
            res.onSuccess { epg = it }
        }
    }

    fun toggleFavorite(id: Int) {
        viewModelScope.launch {
            // The store returns the new set, and it replaces favorites.
            favorites = App.container.sessionStore.toggleFavorite(id)
            rebuildCatRows()
            if (selectedCategoryId == "fav") applyChannelFilter()
        }
    }

    fun markRecent(id: Int) {
        viewModelScope.launch {
            App.container.sessionStore.addRecent(id)
            // Read back from the store, so its order and contents follow the store.
            recents = App.container.sessionStore.recents()
            rebuildCatRows()
            if (selectedCategoryId == "recent") applyChannelFilter()
        }
    }
}
