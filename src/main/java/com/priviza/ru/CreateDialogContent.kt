/*
 * Renders the body of a dialog for creating a shared symbol with a contact: choosing a co-author,
 * naming the symbol, picking a square grid size from 3 to 8, drawing active cells, then submitting
 * to the view model. All editable state arrives through the constructor as MutableState objects
 * and a SnapshotStateList, so the class only reads and writes them and Compose recomposes on those
 * writes. After each bulk edit of the cells, syncCount is called so activeCount follows the cells,
 * and the canvas gets the same callback. On submit the cells become one row string per grid row
 * and go to vm.createDialog.
 */
package com.priviza.ru

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as a composable lambda. Each instance captures fixed values for contacts, state and
 * selectedContact, so only the MutableState fields and cells change while it is shown.
 */
internal class CreateDialogContent(
    private val contacts: List<ContactRecord>,
    private val state: UiState,
    private val selectedContact: ContactRecord?,
    private val cells: SnapshotStateList<Boolean>,
    private val syncCount: () -> Unit,
    private val selectedContactId: MutableState<String>,
    private val symbolName: MutableState<String>,
    private val gridSize: MutableState<Int>,
    private val activeCount: MutableState<Int>,
    private val vm: ChatViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Новый символ", color = Ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            if (contacts.isEmpty()) {
                Text(
                    "Сначала добавьте друга во вкладке «Друзья» — ключ зашьётся в контакт, и вы сможете создать общий символ.",
                    color = Ochre,
                    fontSize = 12.sp
                )
            } else {
                // A preset co-author is shown only when its id is set and the contact was
                // resolved; otherwise the user picks from the list.
                if (state.createForContactId != null && selectedContact != null) {
                    Text("Соавтор: ${selectedContact.name}", color = Ink, fontWeight = FontWeight.Bold)
                } else {
                    Text("С кем создаём символ:", color = Ink2, fontSize = 12.sp)
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The filled button marks the contact whose id matches selectedContactId.
                        // Clicking writes the id, but selectedContact is fixed for this instance,
                        // so the header and the Create button's enabled state follow the new
                        // choice only when an instance is built with the matching contact.
                        contacts.forEach { c ->
                            if (c.id == selectedContactId.value) {
                                Button(onClick = { selectedContactId.value = c.id }) { BubbleText("◆ ${c.name}") }
                            } else {
                                OutlinedButton(onClick = { selectedContactId.value = c.id }) {
                                    BubbleText("○ ${c.name}")
                                }
                            }
                        }
                    }
                }
            }
            // take(32) enforces the upper bound even for pasted text; the lower bound is handled
            // at submit by a default name.
            OutlinedTextField(
                value = symbolName.value,
                onValueChange = { symbolName.value = it.take(32) },
                label = { BubbleText("Название (1..32)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "Нарисуй свой символ: тапай или веди пальцем по клеткам. Каждая активная клетка = один вклад (строка, мысль или стих) в общем символе.",
                color = Ink2,
                fontSize = 12.sp
            )
            // The guard makes clicking the current size a no-op. Switching size resets activeCount
            // to 0 but leaves cells untouched here.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (3..8).forEach { n ->
                    if (gridSize.value == n) {
                        Button(onClick = { if (gridSize.value != n) { gridSize.value = n; activeCount.value = 0 } }) { BubbleText("${n}×${n}") }
                    } else {
                        OutlinedButton(onClick = { if (gridSize.value != n) { gridSize.value = n; activeCount.value = 0 } }) { BubbleText("${n}×${n}") }
                    }
                }
            }
            // The canvas reports cell edits through syncCount, which keeps activeCount in step.
            DrawGlyphCanvas(gridSize = gridSize.value,
                cells = cells,
                onCountChange = syncCount,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f)
            )
            // Zero active cells is shown in Ochre, matching the disabled Create button below.
            Text(
                "Активных cb: ${activeCount.value} → вкладов в символе: ${activeCount.value}",
                color = if (activeCount.value == 0) Ochre else Ink,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clears every cell, then syncs the count.
                OutlinedButton(
                    onClick = {
                        cells.indices.forEach { cells[it] = false }; syncCount()
                    }, modifier = Modifier.weight(1f)
                ) {
                    BubbleText("Очистить")
                }
                OutlinedButton(onClick = {
                    if (gridSize.value == 3) {
                        // The 3×3 preset is fixed: corners and centre. For example, i = 4 gives
                        // row 1, column 1, which is '1'. This assumes cells holds exactly 9
                        // entries.
                        val crossPattern = listOf("101", "010", "101")
                        cells.indices.forEach { i ->
                            cells[i] = crossPattern[i / 3][i % 3] == '1'
                        }
                    } else {
                        // Marks both diagonals. With size 4, i = 6 gives r = 1, c = 2, and 1 + 2 =
                        // 3 = size − 1, so the cell is set. With odd sizes the diagonals share the
                        // centre cell.
                        cells.indices.forEach { i ->
                            val r = i / gridSize.value
                            val c = i % gridSize.value
                            cells[i] = (r == c || r + c == gridSize.value - 1)
                        }
                    }
                    syncCount()
                }, modifier = Modifier.weight(1f)) { BubbleText("Крест") }
            }
            Text(
                "После заполнения всех активных cb родится ваш общий символ в коллекции у обоих. Ключ создастся автоматически.",
                color = Ink3,
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Cancel only hides the dialog; name, grid and cells keep their values.
                TextButton(onClick = { vm.setShowCreate(false) }) { BubbleText("Отмена") }
                Spacer(Modifier.width(8.dp))
                // Requires at least one active cell and a resolved contact. Indexing r * size + c
                // assumes cells has size² entries. The 3×3 preset gives mask ["101","010","101"],
                // and the size is passed as both width and height.
                Button(
                    enabled = activeCount.value > 0 && selectedContact != null,
                    onClick = {
                        // One "0"/"1" string per grid row
                        val mask = (0 until gridSize.value).map { r ->
                            (0 until gridSize.value).joinToString("") { c -> if (cells[r * gridSize.value + c]) "1" else "0" }
                        }
                        val n = symbolName.value.trim().ifBlank { "Символ" }
                        vm.createDialog(selectedContactId.value, selectedContact?.name ?: "", gridSize.value, gridSize.value, mask, n)
                    }) { BubbleText("Создать") }
            }
        }
    }
}
