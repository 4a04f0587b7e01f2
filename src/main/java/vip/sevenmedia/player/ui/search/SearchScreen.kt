/*
 * Renders a search screen that reads its query, loading flag and two result lists from
 * SearchViewModel and writes typed text back through vm::onQuery. The view model's state picks one
 * of four bodies: a spinner, a prompt, a no-results message, or a sectioned list of live channels
 * and movies. Selecting a row hands the chosen stream to onPlayLive or onPlayMovie. The on-screen
 * arrow and the system back gesture both end in onBack.
 */
package vip.sevenmedia.player.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.LiveStream
import vip.sevenmedia.player.data.model.VodStream
import vip.sevenmedia.player.ui.components.clickableFocusable
import vip.sevenmedia.player.ui.components.rememberFocusInteraction
import vip.sevenmedia.player.ui.components.tvFocusable

/**
 * Reads vm state directly, so any change to query, loading or the result lists recomposes the
 * header and the body together.
 */
@Composable
fun SearchScreen(
    onPlayLive: (LiveStream) -> Unit,
    onPlayMovie: (VodStream) -> Unit,
    onBack: () -> Unit = {},
    vm: SearchViewModel = viewModel(),
) {
    val cs = MaterialTheme.colorScheme
    // With the default empty onBack, a back press is consumed here and does nothing.
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().padding(18.dp)) {
        Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pair holds the interaction source passed to clickableFocusable and a Boolean
            // focus flag, which colours the arrow with the primary colour while it has focus.
            val (bsrc, bfoc) = rememberFocusInteraction()
            Box(Modifier.tvFocusable(bfoc, cs.primary, cs.surfaceVariant, 22.dp)
                .clickableFocusable(bsrc, onBack)
                .padding(6.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi", Modifier.size(26.dp),
                    tint = if (bfoc) cs.primary else cs.onBackground)
            }
            Spacer(Modifier.width(10.dp))
            Text("Căutare", color = cs.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(20.dp))
            // weight(1f) gives the search field all the width left after the arrow, the title and
            // the spacers.
            Row(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(cs.surface)
                .padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = cs.onSurfaceVariant)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f)) {
                    // Box stacks its children, so the text field is drawn over this hint. The hint
                    // hides on any character, including spaces, because it tests isEmpty rather
                    // than isBlank.
                    if (vm.query.isEmpty()) Text("Caută canale și filme…", color = cs.onSurfaceVariant, fontSize = 15.sp)
                    BasicTextField(
                        value = vm.query, onValueChange = vm::onQuery,
                        textStyle = TextStyle(color = cs.onBackground, fontSize = 15.sp),
                        singleLine = true, cursorBrush = SolidColor(cs.primary),
                    )
                }
            }
        }
        when {
            // Branch order matters: loading wins even over a blank query, and a blank query is
            // tested before the empty-results check. A query of three spaces hides the hint above
            // but still lands on the prompt branch.
            vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = cs.primary)
            }
            vm.query.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Scrie ca să cauți", color = cs.onSurfaceVariant)
            }
            // Reached only with a non-blank query, no loading, and both lists empty.
            vm.liveResults.isEmpty() && vm.movieResults.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Niciun rezultat pentru „${vm.query}”", color = cs.onSurfaceVariant)
                }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Key prefixes keep live and movie ids from colliding in the same list
                if (vm.liveResults.isNotEmpty()) {
                    // The header shows the count of live results, so a list of 3 channels yields a
                    // label ending in "(3)".
                    item { SectionLabel("Canale (${vm.liveResults.size})") }
                    // A live stream and a movie that share streamId 5 get keys "l5" and "m5". If
                    // repository or session is null, the safe calls pass a null logo and the row
                    // falls back to a vector icon.
                    items(vm.liveResults, key = { "l" + it.streamId }) { s ->
                        ResultRow(s.name, App.container.repository?.session?.resolveImage(s.streamIcon),
                            "LIVE", true) { onPlayLive(s) }
                    }
                }
                // The movie section is independent of the live section, so a movie-only result
                // shows just this header and its rows.
                if (vm.movieResults.isNotEmpty()) {
                    item { SectionLabel("Filme (${vm.movieResults.size})") }
                    items(vm.movieResults, key = { "m" + it.streamId }) { s ->
                        ResultRow(s.name, App.container.repository?.session?.resolveImage(s.streamIcon),
                            "FILM", false) { onPlayMovie(s) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(title: String) {
    Text(title, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp, start = 4.dp))
}

@Composable
private fun ResultRow(name: String, logo: String?, badge: String, isLive: Boolean, onClick: () -> Unit) {
    val (src, focused) = rememberFocusInteraction()
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().tvFocusable(focused, cs.primary, cs.surfaceVariant, 8.dp)
            .clickableFocusable(src, onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A non-null logo is loaded by Coil's AsyncImage at 34dp. Otherwise a 24dp TV or movie
        // icon is drawn in its place.
        if (logo != null) {
            AsyncImage(logo, null, modifier = Modifier.size(34.dp))
        } else {
            Icon(if (isLive) Icons.Filled.Tv else Icons.Filled.Movie, null,
                Modifier.size(24.dp), tint = cs.onSurfaceVariant)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) pushes the badge to the row's end, and a long name is cut to one line with an
        // ellipsis instead of wrapping.
        Text(name, color = if (focused) cs.primary else cs.onBackground,
            fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        Text(badge, color = cs.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
