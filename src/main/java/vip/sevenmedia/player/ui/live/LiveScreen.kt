/*
 * Builds a three-pane live TV screen for D-pad use: a category list, the channels of the selected
 * category, and a pane with a video preview, the EPG listings and favorite and watch buttons. All
 * data and actions go through LiveViewModel. The screen reads its loading, error, category,
 * channel, selection, EPG and favorite state, and calls its select, load, mark and toggle methods.
 * When a channel row gains focus it becomes the selected channel, which changes the preview URL,
 * and PreviewPlayer reloads its one ExoPlayer for each new URL after a short pause. When the
 * screen is resumed, the channel list scrolls back to the last focused row and requests focus on
 * the selected one. The rows and buttons share rememberFocusInteraction, clickableFocusable and
 * tvFocusable for their focus styling and click handling.
 */
package vip.sevenmedia.player.ui.live

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import vip.sevenmedia.player.App
import vip.sevenmedia.player.data.model.EpgListing
import vip.sevenmedia.player.data.model.LiveStream
import vip.sevenmedia.player.ui.components.clickableFocusable
import vip.sevenmedia.player.ui.components.rememberFocusInteraction
import vip.sevenmedia.player.ui.components.tvFocusable

/** TV in direct: bara de categorii • lista canalelor • EPG + preview. */
@Composable
fun LiveScreen(
    onPlay: (LiveStream) -> Unit,
    onBack: () -> Unit = {},
    initialCategory: String? = null,
    vm: LiveViewModel = viewModel(),
) {
    // Read once here so the EPG item lambdas below can use it without reaching into the theme
    // again.
    val colorScheme = MaterialTheme.colorScheme

    // aplică o singură dată categoria inițială după ce s-a încărcat;
    // după asta utilizatorul o poate schimba singur
    var appliedInit by remember { mutableStateOf(false) }
    // The effect is keyed on vm.loading, so it runs again each time loading flips. The appliedInit
    // flag lets the first finished load apply initialCategory. A later reload, such as the retry
    // button, then leaves the user's own category choice alone.
    LaunchedEffect(vm.loading) {
        if (!vm.loading && initialCategory != null && !appliedInit) {
            vm.selectCategory(initialCategory); appliedInit = true
        }
    }

    // Remembered above the when, so the list position survives while the screen switches between
    // the loading, error and content branches. The resume effect below needs it to scroll the
    // channel list.
    val channelListState = rememberLazyListState()

    // la revenirea în ecran (RESUMED) se restaurează poziția listei și focusul pe canalul selectat
    val selectedFocus = remember { FocusRequester() }
    // Holds the index of the channel row that last gained focus, counted in whatever vm.channels
    // held at that moment.
    var restoreIndex by remember { mutableStateOf(0) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs the block each time the owner reaches RESUMED and cancels it when the
    // owner drops below that state.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The empty check is needed because lastIndex of an empty list is -1, and coerceIn(0,
            // -1) would throw.
            if (vm.channels.isNotEmpty()) {
                // The list may have shrunk since the index was saved. For example, a saved 40 with
                // 12 channels scrolls to item 11.
                channelListState.scrollToItem(restoreIndex.coerceIn(0, vm.channels.lastIndex))
                // The requester is attached only to the selected channel's row, which may not be
                // in the current list or may not be composed yet. runCatching keeps a failed
                // request from ending the effect.
                runCatching { selectedFocus.requestFocus() }
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
        // bara sus: back • titlu
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            BackButton(onBack)
            Spacer(Modifier.width(10.dp))
            Text("Live TV", color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes the free width and pushes the live icon to the right edge.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.LiveTv, null, Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary)
        }

        when {
            // Loading wins over error, and error wins over content, so the panes appear only once
            // a load has finished without an error.
            vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            vm.error != null -> Column(Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(vm.error!!, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
                Spacer(Modifier.height(14.dp))
                // The Boolean from rememberFocusInteraction picks the button's background and text
                // colors, and src is passed to clickableFocusable.
                val (src, f) = rememberFocusInteraction()
                val btnFocus = MaterialTheme.colorScheme.primary
                val btnUnfocus = MaterialTheme.colorScheme.surfaceVariant
                // The retry button calls vm.load(), which puts the screen back through the loading
                // branch. The padding is applied after clickableFocusable, so it sits inside the
                // clipped background.
                Box(clickableFocusable(Modifier
                    .clipRounded()
                    .background(if (f) btnFocus else btnUnfocus)
                    , src) { vm.load() }
                    .padding(horizontal = 24.dp, vertical = 10.dp)) {
                    Text("Reîncearcă",
                        color = if (f) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground)
                }
            }
            else -> Row(Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {

                // 1. Categorii (27%)
                Column(Modifier.weight(0.27f).fillMaxHeight().focusGroup()) {
                    // The three panes are weighted 0.27, 0.33 and 0.4, which together fill the
                    // row.
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        val catRows = vm.catRows   // capturează o singură dată per recompoziție
                        // Keying by category id keeps each row's composition and focus state tied
                        // to its category when the list changes.
                        itemsIndexed(catRows, key = { _, c -> c.id }) { _, c ->
                            CategoryRow(c.name, c.count,
                                selected = c.id == vm.selectedCategoryId,
                                onClick = { vm.selectCategory(c.id) })
                        }
                    }
                }

                // 2. Canale (33%)
                Column(Modifier.weight(0.33f).fillMaxHeight().focusGroup()) {
                    // When the selected category has no channels, a message replaces the list, so
                    // none of the rows that take focus exist.
                    if (vm.channels.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("Niciun canal", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    } else {
                        // This list uses the hoisted state so the resume effect can scroll it.
                        LazyColumn(state = channelListState,
                            verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            val channels = vm.channels
                            // Keying by streamId keeps focus on the same channel when the list is
                            // recomposed.
                            itemsIndexed(
                                items = channels,
                                key = { _, channel -> channel.streamId }
                            ) { index, ch ->
                                val selCh = ch.streamId == vm.selectedChannel?.streamId
                                // The number shown is 1-based, so the first item shows 1. Gaining
                                // focus records restoreIndex and selects the channel. A click
                                // marks it as recent before handing it to onPlay. Only the
                                // selected row gets selectedFocus, so at most one row carries the
                                // requester.
                                ChannelRow(index + 1, ch, selCh,
                                    onFocusSelect = {
                                        restoreIndex = index
                                        vm.selectChannel(ch)
                                    },
                                    onClick = {
                                        vm.markRecent(ch.streamId)
                                        onPlay(ch)
                                    },
                                    modifier = if (selCh) Modifier.focusRequester(selectedFocus) else Modifier
                                )
                            }
                        }
                    }
                }

                // 3. Preview + EPG (40%)
                Column(Modifier.weight(0.4f).fillMaxHeight()) {
                    // sel is captured once so the whole pane works with the same channel during
                    // this composition.
                    val sel = vm.selectedChannel
                    // A channel's directUrl is used when present. Otherwise an m3u8 URL is built
                    // from the session. The URL is null when no channel is selected or there is no
                    // repository or session, and then the preview stays stopped.
                    PreviewPlayer(
                        url = sel?.let { it.directUrl ?: App.container.repository?.session?.liveUrl(it.streamId, "m3u8") },
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                            .clipRounded().background(Color.Black)
                    )
                    Spacer(Modifier.height(10.dp))
                    // The title, EPG and action buttons appear only while a channel is selected.
                    if (sel != null) {
                        Text(sel.name, color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Spacer(Modifier.height(8.dp))
                        // weight(1f) gives the EPG list the height that is left over, so the
                        // action row below stays visible at the bottom of the pane.
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            val epg = vm.epg
                            // The EPG entries have no key, so their items are tracked by position.
                            itemsIndexed(epg) { _, e ->
                                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                    .background(colorScheme.surface).padding(10.dp)) {
                                    Text(epgTime(e), color = colorScheme.primary,
                                        fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                                    Text(e.titleText, color = colorScheme.onBackground,
                                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    if (e.descriptionText.isNotBlank())
                                        Text(e.descriptionText, color = colorScheme.onSurfaceVariant,
                                            fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            // A single placeholder item is shown when the selected channel has no
                            // EPG entries.
                            if (vm.epg.isEmpty()) item {
                                Text("Fără program disponibil", color = colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            }
                        }
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The favorite state is checked against the current favorites each
                            // time this recomposes, so the label and icon follow toggleFavorite.
                            val fav = sel.streamId in vm.favorites
                            ActionButton(
                                label = if (fav) "Salvat" else "Favorite",
                                icon = if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
                            ) { vm.toggleFavorite(sel.streamId) }
                            // This does the same as clicking the channel row: it marks the channel
                            // as recent, then plays it.
                            ActionButton("Vezi acum", Icons.Filled.LiveTv) { vm.markRecent(sel.streamId); onPlay(sel) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Icon-only back button. The arrow takes the accent color while focused and uses tvFocusable for
 * its focused and idle look.
 */
@Composable
private fun BackButton(onBack: () -> Unit) {
    val (src, f) = rememberFocusInteraction()
    val accent = MaterialTheme.colorScheme.primary
    val idleBg = MaterialTheme.colorScheme.surfaceVariant
    Box(clickableFocusable(Modifier
        .tvFocusable(f, accent, idleBg, 22.dp)
        , src, onBack)
        .padding(6.dp), contentAlignment = Alignment.TopStart) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi", Modifier.size(26.dp),
            tint = if (f) accent else MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * One category entry with its item count. Being selected or being focused both turn the name and
 * count to the accent color, and only being selected makes the name semibold.
 */
@Composable
internal fun CategoryRow(name: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    val (src, f) = rememberFocusInteraction()
    val accent = MaterialTheme.colorScheme.primary
    val idleBg = MaterialTheme.colorScheme.surfaceVariant
    Row(clickableFocusable(Modifier
        .fillMaxWidth()
        .tvFocusable(f, accent, idleBg, 8.dp)
        , src, onClick)
        .padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // The name takes the free width and is cut to one line with an ellipsis, so the count
        // always stays visible at the right.
        Text(name, Modifier.weight(1f),
            color = if (selected || f) accent else MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(count.toString(),
            color = if (selected || f) accent else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Shared corner clip. Callers apply it before background, so the fill is rounded as well.
 */
private fun Modifier.clipRounded(): Modifier = this
    .clip(RoundedCornerShape(10.dp))

/**
 * One channel entry. Focus alone selects the channel, while a click plays it.
 */
@Composable
internal fun ChannelRow(
    num: Int,
    ch: LiveStream,
    selected: Boolean,
    onFocusSelect: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val (src, f) = rememberFocusInteraction()
    val accent = MaterialTheme.colorScheme.primary
    val idleBg = MaterialTheme.colorScheme.surfaceVariant
    val session = App.container.repository?.session
    // This runs on every focus change but calls onFocusSelect only when focus is gained. Moving
    // the D-pad over rows therefore changes the selection and the preview without a click.
    LaunchedEffect(f) { if (f) onFocusSelect() }

    // The selected row gets a half-transparent accent border, drawn before the tvFocusable
    // styling, so it still shows while focus is on another row.
    val rowBase = modifier
        .fillMaxWidth()
        .let { base ->
            if (selected) {
                base.border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            } else base
        }
        .tvFocusable(f, accent, idleBg, 8.dp)

    Row(clickableFocusable(rowBase, src, onClick)
        .padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 34dp number column keeps logos and names lined up whatever the number of
        // digits.
        Text(num.toString(), Modifier.width(34.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        // With no session, or when resolveImage gives null, a TV icon takes the logo's place.
        val logo = session?.resolveImage(ch.streamIcon)
        if (logo != null) AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(30.dp))
        else Icon(Icons.Filled.Tv, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Text(ch.name, color = if (selected || f) accent else MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * Rounded button that fills with the primary color and switches its icon and text to onPrimary
 * while focused.
 */
@Composable
private fun ActionButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    val (src, f) = rememberFocusInteraction()
    val accentBg = MaterialTheme.colorScheme.primary
    val idleBg = MaterialTheme.colorScheme.surfaceVariant
    Row(clickableFocusable(Modifier
        .clipRounded()
        .background(if (f) accentBg else idleBg)
        , src, onClick)
        .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp),
            tint = if (f) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (f) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
            fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Single-line text field with a search icon. The Box stacks the placeholder under the input, and
 * the placeholder shows only while the value is empty.
 */
@Composable
private fun SearchField(value: String, onChange: (String) -> Unit,
    placeholder: String, modifier: Modifier = Modifier) {
    Row(modifier.clipRounded().background(MaterialTheme.colorScheme.surface)
        .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            BasicTextField(value, onChange, singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp))
        }
    }
}

/**
 * Preview ExoPlayer fără controller; la 503/425 reîncearcă după 2s, minim 8 reîncercări.
 */
@Composable
private fun PreviewPlayer(url: String?, modifier: Modifier) {
    val ctx = LocalContext.current
    // The player is remembered without a key, so one ExoPlayer serves every channel the preview
    // shows, and only its media item changes.
    val player = remember {
        // Cross-protocol redirects let a stream move between http and https. Connect and read each
        // time out after 12 seconds.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("7MediaPlayer/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(12_000)
        // Every data type gets at least 8 load retries. Responses of 503 or 425 retry on a fixed
        // 2-second delay, and all other errors keep the default delay.
        val loadErrPolicy = object : DefaultLoadErrorHandlingPolicy() {
            override fun getMinimumLoadableRetryCount(dataType: Int): Int = 8
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                val cause = loadErrorInfo.exception
                if (cause is HttpDataSource.InvalidResponseCodeException &&
                        (cause.responseCode == 503 || cause.responseCode == 425)) {
                    return 2_000L
                }
                return super.getRetryDelayMsFor(loadErrorInfo)
            }
        }
        val mediaFactory = DefaultMediaSourceFactory(httpFactory)
            .setLoadErrorHandlingPolicy(loadErrPolicy)
        ExoPlayer.Builder(ctx).setMediaSourceFactory(mediaFactory).build()
    }

    // The player is released when PreviewPlayer leaves the composition, which pairs with the
    // unkeyed remember above.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // The preview pauses while the app is stopped (Home) and plays on when it starts again. A
    // channel loaded while stopped waits for that start too.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LifecycleStartEffect(player) {
        player.play()
        onStopOrDispose { player.pause() }
    }

    // A new URL cancels the previous run, including its delay. The old stream stops and is cleared
    // at once, and a null URL leaves the player empty. Because of the 1.2-second wait, focus that
    // passes through five channels at 300 ms each loads only the fifth.
    LaunchedEffect(url) {
        player.stop(); player.clearMediaItems()
        if (url == null) return@LaunchedEffect
        delay(1200)
        val builder = MediaItem.Builder().setUri(url)
        // The MIME type is set from the URL's suffix, case-insensitively. A URL with any other
        // ending is left for ExoPlayer to detect.
        if (url.endsWith(".m3u8", true)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        } else if (url.endsWith(".ts", true)) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T)
        }
        player.setMediaItem(builder.build())
        // When the lifecycle is below STARTED the item is prepared paused, and the
        // LifecycleStartEffect's play() starts it later.
        player.playWhenReady = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        player.prepare()
    }

    // The factory runs once, and the PlayerView keeps the remembered player for its whole life.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // suprafața video nu primește focus D-pad
                this.player = player
                useController = false
                keepScreenOn = true
                isFocusable = false
                isFocusableInTouchMode = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // The buffering spinner is shown whenever the player buffers, which also covers
                // the delay-free retries on 503 and 425.
                setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                setBackgroundColor(Color.Black.toArgb())
            }
        },
        modifier = modifier
    )
}

/**
 * Takes the last eight characters of each time string and keeps their first five. For example, a
 * start ending in 20:30:00 and an end ending in 21:15:00 give "20:30 - 21:15". A blank start gives
 * an empty string, even if the end is present.
 */
internal fun epgTime(e: EpgListing): String {
    val s = e.start.takeLast(8).take(5); val t = e.end.takeLast(8).take(5)
    return if (s.isNotBlank()) "$s - $t" else ""
}
