/*
 * Encodes text into a QR bit matrix, once per distinct text, and paints it on a square Canvas: a
 * white fill, then one black square for each set module.
 */
package vip.sevenmedia.player.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** [text] as a QR code: dark modules on white, with a quiet zone of one module. */
@Composable
fun QrCode(text: String, size: Dp = 100.dp) {
    val matrix = remember(text) {
        // Width and height 0 let the writer choose the natural size, so the matrix is the code's
        // modules plus a margin of one module on each side.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    }
    Canvas(Modifier.size(size)) {
        drawRect(Color.White)
        // The cell size comes from the width alone, so the canvas is assumed square. For example,
        // a 300px canvas and a 23-module matrix give cells of about 13.04px.
        val cell = this.size.width / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
