/*
 * Defines a teal, amber and slate palette as opaque ARGB Compose colors, then maps those values
 * onto named light and dark theme roles. Each role is an alias of a palette val, so editing a
 * palette value changes every role built from it.
 */
package com.brarerex.parents.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Brand Colors
// ---------------------------------------------------------------------------

// Primary teal palette
val Teal500 = Color(0xFF0D9488)
val Teal600 = Color(0xFF0F766E)
val Teal700 = Color(0xFF115E59)
val Teal100 = Color(0xFFCCFBF1)
val Teal50  = Color(0xFFF0FDFA)

// Accent amber palette
val Amber500 = Color(0xFFF59E0B)
val Amber400 = Color(0xFFFBBF24)
val Amber100 = Color(0xFFFEF3C7)

// Neutral slate scale
val Slate50  = Color(0xFFF8FAFC)
val Slate100 = Color(0xFFF1F5F9)
val Slate200 = Color(0xFFE2E8F0)
val Slate400 = Color(0xFF94A3B8)
val Slate600 = Color(0xFF475569)
val Slate800 = Color(0xFF1E293B)
val Slate900 = Color(0xFF0F172A)

// ---------------------------------------------------------------------------
// Light Theme — Parent
// ---------------------------------------------------------------------------
val PrimaryLight = Teal600
/**
 * Each On- color is the content color for the role just before it, for example white content on
 * the Teal600 primary.
 */
val OnPrimaryLight = Color.White
val PrimaryContainerLight = Teal100
val OnPrimaryContainerLight = Teal700
val SecondaryLight = Amber500
val OnSecondaryLight = Color.White
val BackgroundLight = Slate50
val SurfaceLight = Color.White
val OnBackgroundLight = Slate900
val OnSurfaceLight = Slate800
val OutlineLight = Slate200
val SurfaceVariantLight = Slate100

// ---------------------------------------------------------------------------
// Dark Theme — Parent
// ---------------------------------------------------------------------------
val Teal400 = Color(0xFF2DD4BF)
val Teal900 = Color(0xFF134E4A)

/**
 * The dark roles flip the light pairing. A lighter teal primary carries dark Teal900 content, and
 * Slate900, the light theme's background text color, becomes the background.
 */
val PrimaryDark = Teal400
val OnPrimaryDark = Teal900
val PrimaryContainerDark = Teal700
val OnPrimaryContainerDark = Teal100
val SecondaryDark = Amber400
val OnSecondaryDark = Slate900
val BackgroundDark = Slate900
val SurfaceDark = Slate800
val OnBackgroundDark = Slate50
val OnSurfaceDark = Slate100
val OutlineDark = Slate600
