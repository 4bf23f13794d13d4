/*
 * Renders a Receipt as fixed-width text (header, item rows, total, payment and fiscal status),
 * fitting lines through the centering and column helpers.
 */
package kz.daltaro.mobile

object ReceiptFormatter {
    fun text(receipt: Receipt, width: Int): String {
        val separator = "-".repeat(width)
        return buildString {
            appendLine(center(receipt.organization, width))
            if (receipt.address.isNotBlank()) appendLine(center(receipt.address, width))
            if (receipt.bin.isNotBlank()) appendLine("БИН: ${receipt.bin}")
            appendLine(separator)
            appendLine("Чек № ${receipt.number}")
            appendLine("Кассир: ${receipt.cashier}")
            appendLine(separator)
            receipt.lines.forEach { line ->
                appendLine(line.name.take(width))
                // Quantity is stored in thousandths, so 1500 prints as 1.5.
                appendLine(columns("${line.quantityMilli / 1000.0} x ${money(line.priceTiyn)}", money(line.totalTiyn), width))
            }
            appendLine(separator)
            appendLine(columns("ИТОГО", money(receipt.totalTiyn), width))
            appendLine("Оплата: ${receipt.paymentMethod}")
            // Receipts without a fiscal sign are marked non-fiscal instead.
            appendLine(receipt.fiscalSign?.let { "ФП: $it" } ?: "НЕФИСКАЛЬНЫЙ ЧЕК")
            appendLine(center("Спасибо за покупку!", width))
        }
    }

    private fun center(text: String, width: Int): String {
        // With width 32 and a 10-character text there are 11 leading spaces; longer text gets none
        // and is cut.
        val left = (width - text.length).coerceAtLeast(0) / 2
        return " ".repeat(left) + text.take(width)
    }

    private fun columns(left: String, right: String, width: Int): String {
        val gap = (width - left.length - right.length).coerceAtLeast(1)
        // On overflow the gap stays one space and takeLast cuts from the left, keeping the amount.
        return (left + " ".repeat(gap) + right).takeLast(width)
    }
}
