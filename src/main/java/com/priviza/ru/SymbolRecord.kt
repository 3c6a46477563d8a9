/*
 * Holds one symbol's record: a contact and relay URL, a base64 secret, a grid with a row mask, and
 * encrypted per-cell tokens keyed by flat cell index. getActiveCells reads the mask to find which
 * grid positions count. decryptCell looks up a cell's token, base64-decodes it and the secret, and
 * passes them to Crypto.decryptMessage together with the record's grid and dialog parameters.
 * toJson and fromJson convert the record to and from an org.json object.
 */
package com.priviza.ru

import org.json.JSONArray
import org.json.JSONObject

/** Запись символа: собеседник, параметры сетки и зашифрованные ячейки. */
data class SymbolRecord(
    val symbolId: String,
    val contact: String,
    val relayUrl: String,
    val secretB64: String,
    val dialogId: String,
    val gridW: Int,
    val gridH: Int,
    val mask: List<String>,               // строки маски, '1' — активная ячейка
    val symbol: String,
    val startDate: Long,
    val epoch: Int,
    val page: Int,
    val cells: Map<Int, String>,          // idx -> token(b64)
    val createdAt: Long
) {
    /** плоские индексы активных ячеек (mask '1') */
    fun getActiveCells(): List<Int> {
        val out = mutableListOf<Int>()
        for (r in 0 until gridH) {
            // A missing mask row is skipped, so its cells are never active.
            val row = mask.getOrNull(r) ?: continue
            for (c in 0 until gridW) {
                // The flat index is row-major: with gridW 4, row 1 column 2 gives 1*4+2 = 6. A row
                // shorter than gridW leaves its trailing cells inactive.
                if (row.getOrNull(c) == '1') out.add(r * gridW + c)
            }
        }
        return out
    }

    /** расшифровать ячейку; `null`, если токена нет или расшифровка не удалась. */
    fun decryptCell(idx: Int): String? {
        val tokenB64 = cells[idx] ?: return null
        return try {
            // The same idx that selects the token from cells is also passed to decryptMessage,
            // along with the page and grid values.
            Crypto.decryptMessage(
                Crypto.b64d(tokenB64),
                Crypto.b64d(secretB64),
                dialogId, page, idx, gridW, gridH, symbol, startDate, epoch
            )
        } catch (e: Exception) {
            // Any exception, including malformed base64, turns into null, so callers cannot tell a
            // missing token from a failed decryption.
            null
        }
    }

    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("symbolId", symbolId)
        o.put("contact", contact)
        o.put("relayUrl", relayUrl)
        o.put("secretB64", secretB64)
        o.put("dialogId", dialogId)
        o.put("gridW", gridW)
        o.put("gridH", gridH)
        o.put("mask", JSONArray(mask))
        o.put("symbol", symbol)
        o.put("startDate", startDate)
        o.put("epoch", epoch)
        o.put("page", page)
        val cs = JSONObject()
        // JSON object keys are strings, so each integer index is written as text. fromJson turns
        // it back with toInt.
        for ((idx, tok) in cells) cs.put(idx.toString(), tok)
        o.put("cells", cs)
        o.put("createdAt", createdAt)
        return o
    }

    companion object {
        /**
         * Fields read with get* throw JSONException when absent. Without them, epoch and page
         * default to 0, cells to an empty map, and createdAt to the current time.
         */
        fun fromJson(o: JSONObject): SymbolRecord {
            val maskArr = o.getJSONArray("mask")
            val mask = (0 until maskArr.length()).map { maskArr.getString(it) }
            val cellsObj = o.optJSONObject("cells")
            val cells: Map<Int, String> = if (cellsObj != null) {
                buildMap {
                    // A key that is not an integer makes toInt throw NumberFormatException, which
                    // fails the whole parse.
                    for (k in cellsObj.keys()) put(k.toInt(), cellsObj.getString(k))
                }
            } else emptyMap()
            return SymbolRecord(
                symbolId = o.getString("symbolId"),
                contact = o.getString("contact"),
                relayUrl = o.getString("relayUrl"),
                secretB64 = o.getString("secretB64"),
                dialogId = o.getString("dialogId"),
                gridW = o.getInt("gridW"),
                gridH = o.getInt("gridH"),
                mask = mask,
                symbol = o.getString("symbol"),
                startDate = o.getLong("startDate"),
                epoch = o.optInt("epoch", 0),
                page = o.optInt("page", 0),
                cells = cells,
                createdAt = o.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }
}
