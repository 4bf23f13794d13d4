/*
 * Adds one full-width card per guest preorder to a lazy list, leaving everything inside each card
 * to PreorderCard with the same view model.
 */
package kz.daltaro.mobile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

fun LazyListScope.preordersItems(preorders: List<GuestPreorder>, viewModel: AppViewModel) {
    items(preorders) { preorder -> Card(Modifier.fillMaxWidth()) { PreorderCard(preorder, viewModel) } }
}
