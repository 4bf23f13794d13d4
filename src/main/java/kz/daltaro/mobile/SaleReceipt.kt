package kz.daltaro.mobile

/**
 * A receipt in the recent sales list; saleId is the sale a refund names.
 */
data class SaleReceipt(val id: String, val number: String, val totalTiyn: Long, val itemCount: Int, val saleId: String)
