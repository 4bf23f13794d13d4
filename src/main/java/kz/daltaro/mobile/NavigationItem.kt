/*
 * Value pairing an AppSection with a title string and an ImageVector icon.
 */
package kz.daltaro.mobile

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(val section: AppSection, val title: String, val icon: ImageVector)
