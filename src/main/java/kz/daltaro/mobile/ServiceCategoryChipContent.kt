/*
 * Renders one assist chip per index of a lazy list, labelled with the string at that index; a
 * click hands that string and the shared category state to ServiceChipClick.
 */
package kz.daltaro.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ServiceCategoryChipContent(
    private val items: List<String>,
    private val categoryState: MutableState<String?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        AssistChip(
            onClick = { ServiceChipClick(item, categoryState) },
            label = { ServiceChipLabel(item) }
        )
    }
}
