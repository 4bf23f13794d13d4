/*
 * Adds one full-width card per guest order addition to a lazy list, showing the table, order
 * number, line items and total, then either accept and reject buttons or a status label. Both
 * buttons hand the addition straight to the view model.
 */
package kz.daltaro.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

fun LazyListScope.additionsItems(additions: List<GuestOrderAddition>, viewModel: AppViewModel) {
    items(additions) { addition ->
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${addition.tableName} · заказ ${addition.orderNumber}", fontWeight = FontWeight.Bold)
            // The quantity is stored in thousandths, so 1500 shows as 1.5 and 2000 as 2.0;
            // joinToString separates lines with ", ".
            Text(addition.lines.joinToString { "${it.productName} × ${it.quantityMilli / 1000.0}" }, maxLines = 3)
            Text(money(addition.totalTiyn), fontWeight = FontWeight.Bold)
            // Only these two statuses get buttons; any other status is shown as text through
            // statusTitle.
            if (addition.status in listOf("submitted", "needs_confirmation")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ viewModel.acceptAddition(addition) }, content = ComposableSingletonsQazanAppKt.acceptAdditionButtonText)
                TextButton({ viewModel.rejectAddition(addition) }, content = ComposableSingletonsQazanAppKt.rejectAdditionButtonText)
            } else Text(statusTitle(addition.status))
        }}
    }
}
