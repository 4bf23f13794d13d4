/*
 * Draws one clickable card per index of a lazy grid of menu items. The card colour follows the
 * item's stop-listed flag, and its body comes from ServiceMenuItemBody using the shared UI state.
 * A click passes the item, the bootstrap data, the view model and the three mutable states to
 * ServiceMenuItemClick, which decides what to read or change.
 */
package kz.daltaro.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ServiceGridItemContent(
    private val items: List<MenuItem>,
    private val bootstrap: Bootstrap,
    private val viewModel: AppViewModel,
    private val pendingStopItemState: MutableState<MenuItem?>,
    private val modifierItemState: MutableState<MenuItem?>,
    private val selectedModifiersState: MutableState<List<String>>,
    private val uiState: UiState
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, so the grid's item count has to come from this same
        // list.
        val item = items[index]
        Card(
            modifier = Modifier
                .padding(5.dp)
                .clickable {
                    // This runs as a plain click callback, not during composition, and receives
                    // the same state holders this class was given.
                    ServiceMenuItemClick(
                        item,
                        bootstrap,
                        viewModel,
                        pendingStopItemState,
                        modifierItemState,
                        selectedModifiersState
                    )
                },
            colors = CardDefaults.cardColors(
                // Stop-listed items are highlighted with the error container colour
                containerColor = if (item.stopListed) {
                    MaterialTheme.colorScheme.errorContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            )
        ) {
            ServiceMenuItemBody(item, uiState)
        }
    }
}
