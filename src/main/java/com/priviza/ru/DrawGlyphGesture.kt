/*
 * Paints boolean cells from one pointer gesture, mapping positions via cellAt and calling
 * onChanged after each write.
 */
package com.priviza.ru

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * На down переключаем клетку; при drag ставим то же значение каждой новой клетке под пальцем.
 */
internal suspend fun AwaitPointerEventScope.awaitDrawGlyphGesture(
    grid: Int,
    cells: MutableList<Boolean>,
    onChanged: () -> Unit,
) {
    val down = awaitFirstDown()
    var last = cellAt(down.position, grid, size.width, size.height) ?: return
    // One value serves the whole stroke, so dragging only fills or only clears.
    val target = !cells[last]
    cells[last] = target
    onChanged()
    drag(down.id) { change ->
        val c = cellAt(change.position, grid, size.width, size.height)
        // onChanged fires once per newly entered cell, not per move.
        if (c != null && c != last) {
            last = c
            cells[c] = target
            onChanged()
        }
        change.consume()
    }
}
