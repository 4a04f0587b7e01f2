/*
 * Renders a series browser with a back header, a category list and a poster grid, and a
 * full-screen detail layer on top. Category clicks go to `model.selectCategory`. Poster clicks
 * call `model.openDetail` and set a local `showDetail` flag. While that flag is true,
 * `SeriesDetailOverlay` reads the detail fields and the season-to-episodes map from the same
 * `SeriesViewModel`. It lets the user pick a season chip and passes a clicked `Episode` to
 * `onPlayEpisode`. List and detail data live in the view model, while the overlay's visibility and
 * the chosen season are held with `remember` in composition.
 */
package vip.sevenmedia.player.ui.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.Episode
import vip.sevenmedia.player.data.model.SeriesItem
import vip.sevenmedia.player.ui.components.clickableFocusable
import vip.sevenmedia.player.ui.components.rememberFocusInteraction
import vip.sevenmedia.player.ui.components.tvFocusable

/**
 * Seriale: categorii → grilă serii → overlay detaliu (sezoane → episoade → play).
 */
/** [onBack]: butonul ← din antet (fără BackHandler). */
@Composable
fun SeriesScreen(
    onPlayEpisode: (Episode) -> Unit,
    onBack: () -> Unit = {},
    model: SeriesViewModel = viewModel(),
) {
    val t = MaterialTheme.colorScheme
    // The overlay is drawn only while this is true. Clearing it through the overlay's back action
    // also calls `model.closeDetail`, so flag and model are reset together.
    var showDetail by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        // Header: ← · Seriale
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pair splits into an interaction source, passed to `clickableFocusable`, and a
            // focused flag. That flag feeds `tvFocusable` and also switches the arrow's tint to
            // primary.
            val (backSrc, backFoc) = rememberFocusInteraction()
            Box(
                Modifier.tvFocusable(backFoc, t.primary, t.surfaceVariant, shapeRadius = 22.dp)
                    .clickableFocusable(backSrc, onBack).padding(6.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi", Modifier.size(26.dp),
                    tint = if (backFoc) t.primary else t.onBackground)
            }
            Spacer(Modifier.width(10.dp))
            Text("Seriale", color = t.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // While the first load runs, everything under the header is a single spinner, so no
        // category or grid is shown yet.
        if (model.loading) {
            Center { CircularProgressIndicator(color = t.primary) }
        } else {
            // `weight(1f)` gives this row all the height left in the outer `Column` after the
            // header.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.width(240.dp).fillMaxHeight()) {
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Favorites is an extra first entry keyed by `SeriesViewModel.FAVORITES`.
                        // It is highlighted by the same `selectedCategoryId` comparison as the
                        // real categories.
                        item {
                            CatItem("⭐ Favorite", model.selectedCategoryId == SeriesViewModel.FAVORITES,
                                onClick = { model.selectCategory(SeriesViewModel.FAVORITES) })
                        }
                        // `LazyColumn` keys must be unique, so two categories sharing a
                        // `categoryId` would make the list throw.
                        items(model.categories, key = { it.categoryId }) { c ->
                            CatItem(c.categoryName, model.selectedCategoryId == c.categoryId,
                                onClick = { model.selectCategory(c.categoryId) })
                        }
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // The branches are checked in order, so an empty list still shows the spinner
                    // while `loadingList` is true.
                    when {
                        model.loadingList -> Center { CircularProgressIndicator(color = t.primary) }
                        model.seriesList.isEmpty() -> Center {
                            Text(
                                when {
                                    // The favorites text takes priority over the search text. For
                                    // example, favorites selected with query "abc" shows the
                                    // favorites hint, not the no-match message.
                                    model.selectedCategoryId == SeriesViewModel.FAVORITES ->
                                        "Niciun favorit în Seriale — apasă ♥ la un serial."
                                    model.query.isNotBlank() ->
                                        "Nicio serie pentru „${model.query}”."
                                    else -> "Nu există seriale."
                                },
                                color = t.onSurfaceVariant, fontSize = 14.sp,
                                modifier = Modifier.padding(24.dp),
                            )
                        }
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(150.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // A click first asks the model to load that `seriesId`, then raises
                            // the flag. The overlay therefore opens on whatever loading state the
                            // model reports at that moment.
                            items(model.seriesList, key = { it.seriesId }) { s ->
                                SeriesCard(s) { model.openDetail(s.seriesId); showDetail = true }
                            }
                        }
                    }
                }
            }
        }
    }

    // The overlay is emitted as a sibling after the main `Column`. Its `fillMaxSize` and
    // 0.96-alpha background cover the browser when the parent stacks its children.
    if (showDetail) {
        SeriesDetailOverlay(model, onPlayEpisode, onBack = {
            showDetail = false
            model.closeDetail()
        })
    }
}

/**
 * Both selection and focus colour the label primary, but only selection makes it semibold. A
 * focused, unselected row stays normal weight.
 */
@Composable
internal fun CatItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val (src, foc) = rememberFocusInteraction()
    val t = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxWidth()
            .tvFocusable(foc, t.primary, t.surfaceVariant, shapeRadius = 8.dp)
            .clickableFocusable(src, onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Text(
            label, color = if (selected || foc) t.primary else t.onBackground, fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun SeriesCard(item: SeriesItem, onClick: () -> Unit) {
    val (src, foc) = rememberFocusInteraction()
    val t = MaterialTheme.colorScheme
    // The session is null when the container has no repository. In that case no cover can be
    // resolved and every card shows the placeholder icon.
    val session = App.container.repository?.session
    Column(
        Modifier.tvFocusable(foc, t.primary, t.surfaceVariant, shapeRadius = 10.dp)
            .clickableFocusable(src, onClick).padding(6.dp),
    ) {
        // The poster box takes its width from the grid cell (at least 150dp under
        // `GridCells.Adaptive`) and a 2:3 height.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))
                .background(t.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            val cover = session?.resolveImage(item.cover)
            // A null from `resolveImage`, or a missing session, falls back to the TV icon instead
            // of loading an image.
            if (cover != null) {
                AsyncImage(
                    model = cover, contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(Icons.Filled.Tv, null, tint = t.onSurfaceVariant, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        // The title gets two lines before ellipsizing and turns primary while the card is focused.
        Text(
            item.name, color = if (foc) t.primary else t.onBackground, fontSize = 12.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows the detail for the series the model opened. It lists season chips sorted numerically and
 * episode rows for the active season, with focus moved to the first episode.
 */
@Composable
private fun SeriesDetailOverlay(
    model: SeriesViewModel,
    onPlayEpisode: (Episode) -> Unit,
    onBack: () -> Unit,
) {
    // Back de sistem închide detaliul, nu tot ecranul.
    BackHandler { onBack() }
    val t = MaterialTheme.colorScheme
    // Null means no chip has been chosen, so the first sorted season is used. The state is dropped
    // when the overlay leaves composition, so reopening a series starts again from the first
    // season.
    var season by remember { mutableStateOf<String?>(null) }
    val seasonMap = model.seasons
    // The keys are recomputed only when the `seasons` map changes. Non-numeric keys sort as 0, so
    // keys "10", "2", "x" become "x", "2", "10".
    val seasonKeys = remember(seasonMap) {
        model.seasons.keys.sortedBy { it.toIntOrNull() ?: 0 }
    }
    val currentSeason = season ?: seasonKeys.firstOrNull()
    // If the chosen key is missing from the map, the lookup yields null and the "Fără episoade"
    // message is shown.
    val episodes = currentSeason?.let { model.seasons[it] } ?: emptyList()

    Box(
        Modifier.fillMaxSize().background(t.background.copy(alpha = 0.96f)).padding(30.dp),
    ) {
        // While the detail is loading, the title, chips and episode list are all replaced by a
        // spinner.
        if (model.loadingDetail) {
            Center { CircularProgressIndicator(color = t.primary) }
        } else {
            Column(Modifier.fillMaxSize()) {
                // "Serial" stands in until `detailInfo` exists.
                Text(
                    model.detailInfo?.name ?: "Serial",
                    color = t.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                )
                // The plot block, including its spacer, appears only for a non-blank plot, cut to
                // three lines.
                model.detailInfo?.plot?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = t.onSurfaceVariant, fontSize = 13.sp, maxLines = 3,
                        overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(14.dp))
                // Sezoane (chip-uri)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasonKeys, key = { it }) { s ->
                        val sel = s == currentSeason
                        val (src, foc) = rememberFocusInteraction()
                        Box(
                            Modifier.tvFocusable(foc, t.primary, t.surfaceVariant, shapeRadius = 20.dp)
                                .clickableFocusable(src) { season = s }
                                .background(if (sel) t.primary else t.surfaceVariant, RoundedCornerShape(20.dp))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        ) {
                            // Black text is used on the selected chip because its fill is the
                            // primary colour.
                            Text("Sezonul $s", color = if (sel) Color.Black else t.onBackground, fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                if (episodes.isEmpty()) {
                    Center { Text("Fără episoade", color = t.onSurfaceVariant) }
                } else {
                    // Focus pe primul episod la schimbarea sezonului, după o scurtă întârziere.
                    val firstFocus = remember { FocusRequester() }
                    // The first episode's id and the current season key the focus effect, so
                    // switching seasons or getting a new list moves focus again.
                    val firstEpId = episodes.firstOrNull()?.id
                    LaunchedEffect(currentSeason, firstEpId) {
                        if (firstEpId != null) {
                            // The 150 ms wait gives the lazy list time to compose its first row.
                            // `runCatching` absorbs the exception `requestFocus` raises if the
                            // requester is still not attached.
                            delay(150)
                            runCatching { firstFocus.requestFocus() }
                        }
                    }
                    // `weight(1f)` lets the episode list scroll within the height left below the
                    // chips.
                    LazyColumn(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The row whose id matches `firstEpId` is the only one given `firstFocus`.
                        // Ids must be unique, both for the key and so that one row owns the
                        // requester.
                        items(episodes, key = { it.id }) { ep ->
                            val (src, foc) = rememberFocusInteraction()
                            Row(
                                Modifier.fillMaxWidth()
                                    .then(
                                        if (ep.id == firstEpId) Modifier.focusRequester(firstFocus)
                                        else Modifier,
                                    )
                                    .tvFocusable(foc, t.primary, t.surfaceVariant, shapeRadius = 8.dp)
                                    .clickableFocusable(src) { onPlayEpisode(ep) }
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.PlayArrow, null, tint = t.primary,
                                    modifier = Modifier.size(22.dp))
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    // The label reads like "E3  Pilot", with two spaces between
                                    // the number and the title.
                                    Text(
                                        "E${ep.episodeNum}  ${ep.title}", color = t.onBackground,
                                        fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // The duration line is omitted entirely when `durationText` is
                                    // null.
                                    ep.durationText?.let { Text(it, color = t.onSurfaceVariant, fontSize = 11.sp) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Center(content: @Composable () -> Unit) {
    // `fillMaxSize` takes whatever space the parent still offers. Under the season chips, that is
    // only the area left in the overlay's `Column`.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
