/*
 * Turns a tap on a notice card into an order to open the viewer at that card's page.
 */
package com.brarerex.parents

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectNoticeCardTap(
    page: Int,
    viewerStartPage: MutableIntState,
    openViewer: MutableState<Boolean>
) {
    // Suspends and keeps handling taps until the pointer input scope is cancelled.
    detectTapGestures(
        onTap = {
            viewerStartPage.intValue = page
            openViewer.value = true
        }
    )
}
