/*
 * Renders one entry of a lazy list as a clickable order card, taking the order at the given index
 * and wiring its buttons to actions built against the shared view model. The card shows the order
 * number with its formatted total, then the waiter with the status title, then a line summary.
 * Below that, a row of buttons appears, and which buttons show depends on the order's status
 * string.
 */
package kz.daltaro.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class OrdersScreenItem(
    private val items: List<Any?>,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int, ) {
        scope.apply {
            // The cast assumes every element of items is a ServiceOrder; any other element throws
            // ClassCastException when this row is composed.
            val order = items[index] as ServiceOrder
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = orderCardAction(viewModel, order))
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // SpaceBetween pushes the number to the left edge and the total to the right
                    // edge of the full-width row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = order.number,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = money(order.totalTiyn),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        text = "${order.waiterName} · ${statusTitle(order.status)}"
                    )
                    Text(
                        text = order.lines.joinToString(transform = orderLineText),
                        maxLines = 2
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        FilledTonalButton(onClick = orderCardAction(viewModel, order), content = { Text("Open") })
                        FilledTonalButton(onClick = orderPrintAction(viewModel, order), content = { Text("Print") })
                        // Ready is shown only for "submitted" orders, so a "draft" order has to be
                        // submitted before it can be marked ready.
                        if (order.status == "submitted") {
                            FilledTonalButton(onClick = orderReadyAction(viewModel, order), content = { Text("Ready") })
                        }
                        // Cancel is offered only for "draft", "submitted" and "ready"; any other
                        // status shows just Open and Print.
                        if (listOf(
                                "draft",
                                "submitted",
                                "ready"
                            ).contains(order.status)
                        ) {
                            TextButton(
                                onClick = orderCancelAction(viewModel, order),
                                content = { Text("Cancel") }
                            )
                        }
                    }
                }
            }
        }
    }
}
