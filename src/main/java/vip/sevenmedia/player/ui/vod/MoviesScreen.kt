/*
 * Shows a movie catalog with a back header, a category list on the left and a poster grid on the
 * right, all driven by the state of MoviesViewModel. Picking a category calls
 * model.selectCategory, and the grid then shows whatever movies the view model exposes. Clicking a
 * poster only stores that movie in local `selected` state, which brings up MovieDetailOverlay.
 * Only the overlay's play button passes the movie to onPlay, while its back button and the BACK
 * key clear `selected`. The clickable elements share rememberFocusInteraction and
 * clickableFocusable, so their colours follow D-pad focus.
 */
package vip.sevenmedia.player.ui.vod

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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.VodStream
import vip.sevenmedia.player.ui.components.clickableFocusable
import vip.sevenmedia.player.ui.components.rememberFocusInteraction
import vip.sevenmedia.player.ui.components.tvFocusable

/**
 * Ecranul „Filme” (VOD): bloc stânga de categorii + grilă de postere cu `AsyncImage` (coil).
 *
 * Click pe film deschide întâi un overlay de DETALII cu poster,
 * meta (an/gen/rating/plot) și două butoane (Redă / Înapoi).
 * Click pe „Redă” pornește playback-ul prin `onPlay`.
 */
@Composable
fun MoviesScreen(
    onPlay: (VodStream) -> Unit,
    onBack: () -> Unit = {},
    model: MoviesViewModel = viewModel(),
) {
    val c = MaterialTheme.colorScheme
    // Null means no detail overlay is shown. The value lives only in this composition, not in the
    // view model, so the view model never knows which movie is open.
    var selected by remember { mutableStateOf<VodStream?>(null) }
    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The focused flag drives both the focus frame drawn by tvFocusable and the arrow
            // tint, so the back arrow turns primary while it holds focus.
            val (interaction, focused) = rememberFocusInteraction()
            Box(
                Modifier
                    .tvFocusable(focused, c.primary, c.surfaceVariant, 22.dp)
                    .clickableFocusable(interaction, onClick = onBack)
                    .padding(6.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "Înapoi",
                    Modifier.size(26.dp),
                    tint = if (focused) c.primary else c.onBackground,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text("Filme", color = c.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // The `loading` flag replaces the whole body, categories included, whereas `loadingMovies`
        // below replaces only the grid, so the category list stays usable while one category's
        // movies load.
        if (model.loading) {
            Center { CircularProgressIndicator(color = c.primary) }
        } else {
            // The weight(1f) call makes this row take all the height left under the header, so
            // both lists scroll inside it rather than growing the screen.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.width(240.dp).fillMaxHeight()) {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The "all" entry sits before the loaded categories and is highlighted by
                        // the same id comparison as the others.
                        item {
                            // The "all" id stands for "Toate", meaning no category filter.
                            CatItem("Toate", model.selectedCategoryId == "all") { model.selectCategory("all") }
                        }
                        // Reading the list once keeps count, key and item content on the same
                        // list. Lazy list keys must be unique, so two categories sharing a
                        // categoryId would make the list throw.
                        val cats = model.categories
                        items(
                            count = cats.size,
                            key = { cats[it].categoryId },
                        ) { idx ->
                            val cat = cats[idx]
                            CatItem(cat.categoryName, model.selectedCategoryId == cat.categoryId) {
                                model.selectCategory(cat.categoryId)
                            }
                        }
                    }
                }
                // The weight(1f) call gives the grid all width left after the fixed 240dp category
                // column and the 12dp gap.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    if (model.loadingMovies) {
                        Center { CircularProgressIndicator(color = c.primary) }
                    } else if (model.movies.isEmpty()) {
                        Center {
                            Text(
                                model.error ?: "Niciun film în această categorie.",
                                color = c.onSurfaceVariant,
                                fontSize = 14.sp,
                            )
                        }
                    } else {
                        val movies = model.movies
                        // Adaptive cells fit as many columns of at least 150dp as the width
                        // allows. For example, a 700dp area gives (700 + 12) / (150 + 12) = 4
                        // columns, each (700 − 3 × 12) / 4 = 166dp wide.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(150.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keys use streamId, so duplicate stream ids within one category would
                            // also make the grid throw.
                            items(
                                count = movies.size,
                                key = { movies[it].streamId },
                            ) { idx ->
                                val movie = movies[idx]
                                // A click only opens the details. Playback starts from the
                                // overlay, never straight from the grid.
                                PosterCard(movie) { selected = movie }
                            }
                        }
                    }
                }
            }
        }
    }
    // The onPlay callback is wrapped so the overlay needs no stream argument. Setting `selected`
    // to null removes the overlay and its BackHandler on the next recomposition.
    selected?.let { sel ->
        MovieDetailOverlay(sel, onPlay = { onPlay(sel) }, onClose = { selected = null })
    }
}

/**
 * Overlay plin de ecran pentru detaliile unui film: poster, meta (an/gen/rating),
 * plot și două butoane mari (Redă / Înapoi) cu focus inițial pe „Redă”. `BackHandler`
 * intern închide overlay-ul la tasta BACK.
 */
@Composable
private fun MovieDetailOverlay(stream: VodStream, onPlay: () -> Unit, onClose: () -> Unit) {
    // The handler is registered only while the overlay is composed. As the most recently added
    // callback, it takes BACK before earlier handlers, so BACK closes the details instead of
    // leaving the screen.
    BackHandler { onClose() }
    val c = MaterialTheme.colorScheme
    // If the repository is null there is no session, and the poster box falls back to the movie
    // icon.
    val session = App.container.repository?.session
    Box(
        Modifier.fillMaxSize().background(c.background.copy(alpha = 0.95f)).padding(40.dp),
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            // At a 2:3 ratio the 220dp-wide poster is 330dp tall, matching the shape of the grid
            // cards.
            Box(
                Modifier
                    .width(220.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                val poster = session?.resolveImage(stream.streamIcon)
                if (poster != null) {
                    AsyncImage(model = poster, contentDescription = null, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Filled.Movie, null, Modifier.size(48.dp), tint = c.onSurfaceVariant)
                }
            }
            Column(Modifier.weight(1f)) {
                Text(stream.name, color = c.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Blank fields are dropped before joining. For example, releaseDate "2020", a
                // blank genre and rating "7.5" give "2020  ·  ★ 7.5".
                val meta = listOfNotNull(
                    stream.releaseDate.takeIf { it.isNotBlank() },
                    stream.genre.takeIf { it.isNotBlank() },
                    stream.rating.takeIf { it.isNotBlank() }?.let { "★ $it" },
                ).joinToString("  ·  ")
                // When all three fields are blank the joined string is empty and the meta line is
                // skipped entirely.
                if (meta.isNotBlank()) {
                    Text(meta, color = c.onSurfaceVariant, fontSize = 13.sp)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    stream.plot.takeIf { it.isNotBlank() } ?: "Fără descriere.",
                    color = c.onSurfaceVariant,
                    fontSize = 14.sp,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(20.dp))
                val focusRequester = remember { FocusRequester() }
                // Focus is requested once, when the overlay first appears, so the D-pad starts on
                // "Redă". runCatching swallows the exception requestFocus throws if the requester
                // is not attached to a focusable node.
                LaunchedEffect(Unit) {
                    runCatching { focusRequester.requestFocus() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The focusRequester travels in through the modifier parameter, which
                    // ActionBtn applies first, so the requested focus lands on the whole button.
                    ActionBtn(
                        label = "Redă",
                        icon = Icons.Filled.PlayArrow,
                        emphasized = true,
                        onClick = onPlay,
                        modifier = Modifier.focusRequester(focusRequester),
                    )
                    ActionBtn(
                        label = "Înapoi",
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                        emphasized = false,
                        onClick = onClose,
                    )
                }
            }
        }
    }
}

/**
 * Draws a rounded icon-and-label button. A focused button gets full primary, an emphasized button
 * at rest gets primary at 85% alpha, and any other gets surfaceVariant. Icon and text use
 * onPrimary whenever the background is primary-based, so they stay readable in all three states.
 */
@Composable
private fun ActionBtn(
    label: String,
    icon: ImageVector,
    emphasized: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val (interaction, focused) = rememberFocusInteraction()
    val c = MaterialTheme.colorScheme
    val bg = when {
        focused -> c.primary
        emphasized -> c.primary.copy(alpha = 0.85f)
        else -> c.surfaceVariant
    }
    val tint = if (focused || emphasized) c.onPrimary else c.onBackground
    // The caller's modifier comes first in the chain. Clipping comes before background so the fill
    // takes the rounded 10dp shape.
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickableFocusable(interaction, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(label, color = tint, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** Umple spațiul disponibil și centrează conținutul. */
@Composable
private fun Center(content: @Composable () -> Unit) {
    // This helper is used for the spinners and the empty message, filling whichever box it is
    // placed in.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content()
    }
}

/**
 * Renders one row of the category list. The label turns primary when the row is either selected or
 * focused, but only the selected row becomes semi-bold, so the selected row stays distinguishable
 * while focus moves elsewhere. Long names are cut to one line.
 */
@Composable
internal fun CatItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val (interaction, focused) = rememberFocusInteraction()
    val c = MaterialTheme.colorScheme
    Box(
        Modifier
            .fillMaxWidth()
            .tvFocusable(focused, c.primary, c.surfaceVariant, 8.dp)
            .clickableFocusable(interaction, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Text(
            label,
            color = if (selected || focused) c.primary else c.onBackground,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Renders one grid cell: a 2:3 poster box that fills the cell width, with the movie name under it.
 * Focus frames the whole column and turns the name primary. The click is passed straight through
 * to the caller.
 */
@Composable
internal fun PosterCard(stream: VodStream, onClick: () -> Unit) {
    val (interaction, focused) = rememberFocusInteraction()
    val c = MaterialTheme.colorScheme
    val session = App.container.repository?.session
    Column(
        Modifier
            .tvFocusable(focused, c.primary, c.surfaceVariant, 10.dp)
            .clickableFocusable(interaction, onClick = onClick)
            .padding(6.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(c.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // Without a session or a resolved image URL, the card shows a 40dp movie icon on the
            // surfaceVariant background instead of loading an image.
            val img = session?.resolveImage(stream.streamIcon)
            if (img != null) {
                AsyncImage(
                    model = img,
                    contentDescription = stream.name,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    Icons.Filled.Movie,
                    null,
                    Modifier.size(40.dp),
                    tint = c.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Names are limited to two lines so cards in a row keep similar heights.
        Text(
            stream.name,
            color = if (focused) c.primary else c.onBackground,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
