/*
 * Shows school notices from NewsFeedViewModel as a horizontal pager of cards, with a placeholder
 * while schools are auto-linked or notices first load, an empty state, and a banner ad card below.
 * The notices are reloaded each time SchoolViewModel's list of added schools changes. Two
 * remembered states link the card pager to the full-screen viewer. Each card hands its page and
 * both states to its tap detector. This screen composes NoticeViewer at the stored page while
 * openViewer is set. Previous and next buttons in both pagers move pages from coroutines launched
 * in a remembered scope.
 */
package com.brarerex.parents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.brarerex.parents.viewmodels.SchoolViewModel
import kotlinx.coroutines.launch

/**
 * Notices of all linked schools, newest first, as a pager of cards; a tap opens them full screen.
 */
@Composable
fun NewsFeedScreen(newsFeedViewModel: NewsFeedViewModel, schoolViewModel: SchoolViewModel) {
    // The schools and linking flag are Compose State from SchoolViewModel. The notices and loading
    // flag are StateFlows, collected only while the lifecycle is at least STARTED.
    val addedSchools by schoolViewModel.addedSchools
    val isAutoLinking by schoolViewModel.isAutoLinkingSchools
    val notices by newsFeedViewModel.schoolNotices.collectAsStateWithLifecycle()
    val isLoading by newsFeedViewModel.isLoading.collectAsStateWithLifecycle()
    // Plain remember, so the viewer's start page and open flag reset on activity recreation. The
    // state objects themselves are passed to NoticeCards, so the child can write them and this
    // screen sees the change.
    val viewerStartPage = remember { mutableIntStateOf(0) }
    val openViewer = remember { mutableStateOf(false) }

    // Keyed on the list of added schools, so each new list restarts the load, cancelling one still
    // running. The first composition also loads.
    LaunchedEffect(addedSchools) { newsFeedViewModel.loadNoticesForAddedSchools(addedSchools) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The placeholder wins while schools are auto-linked. During a load it shows only if
        // nothing is on screen yet, so a reload with notices present keeps the cards visible. Only
        // after both checks does an empty list mean there are no notices.
        when {
            isAutoLinking || (isLoading && notices.isEmpty()) ->
                Card(Modifier.fillMaxWidth(), content = NewsFeedComposables.autoLinkingContent)
            notices.isEmpty() -> Card(Modifier.fillMaxWidth(), content = NewsFeedComposables.noNoticesContent)
            else -> NoticeCards(notices, viewerStartPage, openViewer)
        }
        // The ad card is shown below every state, including the placeholder and the empty state.
        Card(Modifier.fillMaxWidth(), content = NewsFeedComposables.bannerAdContent)
    }

    // Needs notices as well as the flag, so the viewer is never composed over an empty list, which
    // would give its pager no page to show.
    if (openViewer.value && notices.isNotEmpty()) {
        // Reads the start page here, so the viewer opens at whatever page the tap stored.
        NoticeViewer(notices, viewerStartPage.intValue, onClose = { openViewer.value = false })
    }
}

/**
 * Pager of notice cards with a row of previous and next buttons and a page counter below. Each
 * card shows the school logo and name, the title, the date and time, and an optional image.
 */
@Composable
private fun NoticeCards(
    notices: List<SchoolNotice>,
    viewerStartPage: MutableIntState,
    openViewer: MutableState<Boolean>
) {
    // The page count is given as a lambda, so the pager follows changes in notices.size without
    // its state being rebuilt.
    val pagerState = rememberPagerState { notices.size }
    val scope = rememberCoroutineScope()
    HorizontalPager(state = pagerState, pageSpacing = 12.dp) { page ->
        val item = notices[page]
        // pointerInput is keyed on page, so when a slot is reused for another page the gesture
        // block restarts with the new index instead of keeping the old one.
        Card(
            Modifier
                .fillMaxWidth()
                .pointerInput(page) { detectNoticeCardTap(page, viewerStartPage, openViewer) }
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Shows a small spinner while loading and the school icon on failure. Both
                    // slots are the shared lambdas from NewsFeedComposables.
                    SubcomposeAsyncImage(
                        model = item.schoolLogo,
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape),
                        loading = NewsFeedComposables.logoLoading,
                        error = NewsFeedComposables.logoError
                    )
                    Text(item.schoolName, style = MaterialTheme.typography.titleMedium)
                }
                Text(item.notice.title, style = MaterialTheme.typography.titleLarge)
                // trim() drops the joining space when date or time is blank, so date D with a
                // blank time reads "D", and both blank read as an empty line.
                Text("${item.notice.date} ${item.notice.time}".trim(), style = MaterialTheme.typography.bodySmall)
                // The image is optional. When present it is scaled to fit without cropping and
                // capped at 240dp tall.
                if (item.notice.image.isNotBlank()) {
                    AsyncImage(
                        model = item.notice.image,
                        contentDescription = item.notice.title,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                    )
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = { scope.launch { scrollNoticeCardToPreviousPage(pagerState) } },
            content = NewsFeedComposables.previousIcon
        )
        // The counter is one-based: page index 0 of 5 notices reads "1 / 5".
        Text("${pagerState.currentPage + 1} / ${notices.size}")
        IconButton(
            onClick = { scope.launch { scrollNoticeCardToNextPage(pagerState) } },
            content = NewsFeedComposables.nextIcon
        )
    }
}

/**
 * Full-screen dialog on black with its own pager, a close button top right and previous and next
 * buttons on the side edges. usePlatformDefaultWidth = false lets the dialog fill the screen width
 * instead of taking the platform's dialog width.
 */
@Composable
private fun NoticeViewer(notices: List<SchoolNotice>, startPage: Int, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Created inside the dialog's content, so it lives only while the dialog is shown.
        // initialPage only sets where the pager starts.
        val pagerState = rememberPagerState(initialPage = startPage) { notices.size }
        val scope = rememberCoroutineScope()
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val item = notices[page]
                // 56dp side padding keeps the content clear of the 48dp edge buttons laid over the
                // pager.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 56.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (item.notice.image.isNotBlank()) {
                        AsyncImage(
                            model = item.notice.image,
                            contentDescription = item.notice.title,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Text is white because the backdrop is always black, whatever the theme.
                    Text(item.notice.title, color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Text(
                        "${item.schoolName} · ${item.notice.date} ${item.notice.time}".trim(),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // The buttons come after the pager in the Box, so they are drawn on top of it and
            // receive taps where they overlap.
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                content = NewsFeedComposables.viewerCloseIcon
            )
            IconButton(
                onClick = { scope.launch { scrollFullScreenToPreviousPage(pagerState) } },
                modifier = Modifier.align(Alignment.CenterStart),
                content = NewsFeedComposables.viewerPreviousIcon
            )
            IconButton(
                onClick = { scope.launch { scrollFullScreenToNextPage(pagerState) } },
                modifier = Modifier.align(Alignment.CenterEnd),
                content = NewsFeedComposables.viewerNextIcon
            )
        }
    }
}
