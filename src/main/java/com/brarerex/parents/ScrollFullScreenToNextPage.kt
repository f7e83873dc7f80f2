/*
 * Animates the full-screen pager to the page after the current one.
 */
package com.brarerex.parents

import androidx.compose.foundation.pager.PagerState

suspend fun scrollFullScreenToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
