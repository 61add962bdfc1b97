/*
 * The colours of MainActivity's screens and the Material colour scheme built from them. Coat,
 * ginger (fur), gingerDeep (stripe) and plum (outline) come from the ginger look in Miso.LOOKS;
 * plum and plumSoft text stays readable on cream, coat and ginger.
 */
package com.galtevex.miso

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

internal val cream = Color(0xFFFFF6E6)
internal val coat = Color(0xFFFFFEFC)
internal val ginger = Color(0xFFFCBA6E)
internal val gingerDeep = Color(0xFFF3A25B)
internal val plum = Color(0xFF310B20)
internal val plumSoft = Color(0xFF6B4A5C)
internal val line = Color(0xFFEBDDD0)

/** Plum as primary, so outlined and text buttons, switches and sliders read on the light cards. */
internal val misoColors = lightColorScheme(
    primary = plum,
    onPrimary = coat,
    secondary = ginger,
    onSecondary = plum,
    background = cream,
    onBackground = plum,
    surface = coat,
    onSurface = plum,
    onSurfaceVariant = plumSoft,
    outline = plumSoft,
    outlineVariant = line,
)
