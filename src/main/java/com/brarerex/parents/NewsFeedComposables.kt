/*
 * Provides ready-made composable lambdas for a news-feed screen: a spinner shown while the school
 * is being auto-linked, an empty-notices message, an inline banner ad, arrow and close icons, and
 * loading and error slots for an async image. Each is stored as a value of a composable function
 * type, so callers can pass it straight into a content or slot parameter without writing a
 * wrapper. The three ColumnScope lambdas can only be invoked inside a Column. The two image slots
 * match the receiver and state types of Coil's SubcomposeAsyncImage. The lambdas share no state,
 * and only the banner creates an Android view.
 */
package com.brarerex.parents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

object NewsFeedComposables {
    /**
     * Column scope is required by the receiver but not used, so the inner Column does its own
     * centering and spacing.
     */
    internal val autoLinkingContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            Text(
                "Your school is being auto-linked using your mobile number...",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Uses the same centred layout as the auto-linking message, with a decorative icon whose null
     * description keeps it out of accessibility announcements.
     */
    internal val noNoticesContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                Icons.Default.School,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                "No notice/news has been uploaded for this school yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    /**
     * With a 360dp-wide screen the width is 360 - 16 = 344dp; with a 300dp screen, 284 is raised
     * to 320. The 250 passed to getInlineAdaptiveBannerAdSize is the maximum ad height and matches
     * the fixed 250dp height of the view. The remember call is keyed on the width, so the AdSize
     * is recomputed only when the width changes. The factory sets the size and unit id and starts
     * loading once, when the AdView is created.
     */
    internal val bannerAdContent: @Composable ColumnScope.() -> Unit = {
        val configuration = LocalConfiguration.current
        val horizontalPaddingDp = 16
        // Banner spans the screen width minus padding, but never narrower than 320dp
        val adWidthDp = (configuration.screenWidthDp - horizontalPaddingDp).coerceAtLeast(320)
        val adSize = remember(adWidthDp) { AdSize.getInlineAdaptiveBannerAdSize(adWidthDp, 250) }
        AndroidView(
            factory = { ctx ->
                val view = AdView(ctx)
                view.setAdSize(adSize)
                view.adUnitId = "ca-app-pub-3940256099942544/6300978111"
                view.loadAd(AdRequest.Builder().build())
                view
            },
            modifier = Modifier.fillMaxWidth().height(250.dp),
            // Released for good when the banner leaves the composition.
            onRelease = { it.destroy() }
        )
    }

    /**
     * Uses the theme's default icon tint, for arrows drawn on normal surfaces.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Previous")
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowForward, contentDescription = "Next")
    }

    /**
     * Keeps the spinner at a 16dp size with a 2dp stroke, centred in whatever box the image is
     * given.
     */
    internal val logoLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }

    /**
     * On a load failure, a school icon tinted with the primary colour is drawn in place of the
     * image.
     */
    internal val logoError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.School,
                contentDescription = "School",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * Tinted white, unlike the arrows above, so it stays visible on the viewer's background.
     */
    internal val viewerCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    internal val viewerPreviousIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Previous", tint = Color.White)
    }

    internal val viewerNextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowForward, contentDescription = "Next", tint = Color.White)
    }
}
