/*
 * Prints receipts on a paired Bluetooth printer. pairedDevices lists bonded devices to choose
 * from, and print connects to the chosen address over RFCOMM. It then sends the bytes from
 * command, which wraps ReceiptFormatter text in ESC/POS reset, code-table, feed and cut commands.
 */
package kz.daltaro.mobile

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.UUID

class EscPosPrinter(private val context: Context) {
    fun pairedDevices(): List<Pair<String,String>> {
        // Without permission this returns an empty list, whereas print throws.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) return emptyList()
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return emptyList()
        val adapter = manager.adapter ?: return emptyList()
        // Devices without a name get an empty name, so they sort first.
        return adapter.bondedDevices.map { (it.name ?: "") to it.address }.sortedBy { it.first }
    }
    fun print(address: String, receipt: Receipt, paperWidthMm: Int) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) throw SecurityException("Не выдано разрешение Bluetooth")
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: error("Bluetooth недоступен")
        val device = adapter.getRemoteDevice(address)
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Paper 80 mm or wider gets 48 columns and narrower paper, such as 58 mm, gets 32. use
        // closes the socket even if connect throws.
        socket.use { s -> s.connect(); s.outputStream.use { out -> out.write(command(receipt, if (paperWidthMm >= 80) 48 else 32)); out.flush() } }
    }
    fun command(receipt: Receipt, columns: Int): ByteArray {
        val b = ByteArrayOutputStream()
        b.write(byteArrayOf(0x1B, 0x40))
        // The selected code table must match the CP866 encoding used on the next line.
        b.write(byteArrayOf(0x1B, 0x74, 17))
        b.write(ReceiptFormatter.text(receipt, columns).toByteArray(charset("CP866")))
        // Three line feeds advance the paper before the GS V cut.
        b.write(byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01))
        return b.toByteArray()
    }
}
