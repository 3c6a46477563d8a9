/*
 * The square drawing grid of CreateDialogContent: draws gridSize × gridSize cells, active ones in
 * ochre, and paints them through awaitDrawGlyphGesture. cellAt maps a pointer position to a cell.
 */
package com.priviza.ru

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

internal fun cellAt(position: Offset, grid: Int, width: Int, height: Int): Int? {
    if (position.x < 0 || position.y < 0 || position.x >= width || position.y >= height) return null
    val c = (position.x * grid / width).toInt()
    val r = (position.y * grid / height).toInt()
    return r * grid + c
}

@Composable
internal fun DrawGlyphCanvas(gridSize: Int, cells: SnapshotStateList<Boolean>, onCountChange: () -> Unit, modifier: Modifier = Modifier) {
    if (cells.size != gridSize * gridSize) {
        cells.clear(); repeat(gridSize * gridSize) { cells.add(false) }
    }
    Canvas(modifier.pointerInput(gridSize) {
        while (true) awaitPointerEventScope { awaitDrawGlyphGesture(gridSize, cells, onCountChange) }
    }) {
        val cw = size.width / gridSize
        val ch = size.height / gridSize
        for (i in 0 until gridSize * gridSize) {
            drawRect(if (cells.getOrElse(i) { false }) Ochre else Surface2,
                Offset((i % gridSize) * cw + 2, (i / gridSize) * ch + 2), Size(cw - 4, ch - 4))
        }
    }
}

@Composable
internal fun BubbleText(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 2.dp))
}

/** QR of an invite as an android.graphics.Bitmap (zxing encodes, dark modules black). */
internal fun qrBitmap(text: String, size: Int = 512): android.graphics.Bitmap? = try {
    val m = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size)
    val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val px = IntArray(size * size) { if (m[it % size, it / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    bmp.setPixels(px, 0, size, 0, 0, size, size)
    bmp
} catch (_: Exception) { null }
