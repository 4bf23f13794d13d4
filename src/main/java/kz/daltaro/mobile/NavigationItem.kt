package kz.daltaro.mobile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because it is private, only code in this file can use this type.
 */
private data class NavigationItem(val section: AppSection, val title: String, val icon: ImageVector)
