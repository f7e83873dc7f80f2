/*
 * Animates the full-screen pager to the page before the current one.
 */
package com.brarerex.parents

import androidx.compose.foundation.pager.PagerState

suspend fun scrollFullScreenToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
