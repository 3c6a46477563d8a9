package com.priviza.ru

import org.json.JSONArray
import org.json.JSONObject

/**
 * Один диалог = одна сетка клиентского шифрования. Когда заполнены все разрешённые ячейки,
 * диалог завершается и его можно превратить в Символ.
 */
data class DialogRecord(
    val id: String,                 // локальный id записи диалога в хранилище
    var contact: String,            // отображаемое имя контакта
    var relayUrl: String,           // базовый URL relay
    val secretB64: String,          // 32 байта секрета диалога (base64)
    val dialogId: String,           // hex 16 байт
    val gridW: Int,
    val gridH: Int,
    val mask: List<String>,         // строки-битмаски, '1' = активная ячейка
    val symbol: String,
    val startDate: Long,            // unix-секунды
    val epoch: Int = 0,
    var page: Int = 0,
    val cells: MutableMap<Int, String> = mutableMapOf(), // индекс -> сохранённый зашифрованный токен (base64)
    val ownCells: MutableSet<Int> = mutableSetOf(),       // ячейки, которые мы заполнили
    val createdAt: Long = System.currentTimeMillis(),
    val contactId: String? = null,   // ID контакта, в чьей цепочке создан диалог
    val inboxTag: String? = null,    // inbox-тег диалога
) {
    val secret: ByteArray get() = Crypto.b64d(secretB64)
    /** inbox-тег контакта. Для цепочной схемы — это тег цепочки контакта (записанный при создании диалога), иначе — от секрета диалога. */
    val tag: String get() = inboxTag ?: Crypto.makeInboxTag(secret, dialogId)
    val pageId: String get() = Crypto.makePageId(secret, dialogId, page)

    val activeCells: List<Int> get() {
        val out = mutableListOf<Int>()
        for (r in 0 until gridH) {
            val row = mask.getOrNull(r)
            for (c in 0 until gridW) {
                if (row?.getOrNull(c) == '1') out.add(r * gridW + c)
            }
        }
        return out
    }

    val capacity: Int get() = activeCells.size
    val isComplete: Boolean get() = cells.size >= capacity
    val freeCells: List<Int> get() = activeCells.filter { it !in cells }

    fun manifest(): JSONObject = JSONObject().apply {
        put("v", 1)
        put("dialog_id", dialogId)
        put("page_id", pageId)
        put("page", page)
        put("grid", JSONObject().put("w", gridW).put("h", gridH))
        put("mask", JSONArray(mask))
        put("symbol", symbol)
        put("start_date", startDate)
        put("epoch", epoch)
        val c = JSONObject()
        cells.forEach { (idx, tok) -> c.put(idx.toString(), tok) }
        put("cells", c)
    }

    fun decryptCell(idx: Int): String? {
        val tokenB64 = cells[idx] ?: return null
        return try {
            Crypto.decryptMessage(
                Crypto.b64d(tokenB64), secret, dialogId, page, idx,
                gridW, gridH, symbol, startDate, epoch,
            )
        } catch (_: Exception) { null }
    }

    /** Заполнить следующую свободную ячейку. Возвращает (индекс ячейки, зашифрованный токен base64). */
    fun fill(text: String, deviceId: String): Pair<Int, String> {
        if (isComplete) throw CryptoException("Диалог завершён")
        val idx = freeCells.firstOrNull() ?: throw CryptoException("")
        val token = Crypto.encryptMessage(
            text, secret, dialogId, page, idx, gridW, gridH, symbol, startDate, epoch,
        )
        val tokenB64 = Crypto.b64e(token)
        cells[idx] = tokenB64
        ownCells.add(idx)
        return idx to tokenB64
    }

    /** Строит Символ диалога; его id — SHA-256 от параметров диалога и хешей токенов активных ячеек. */
    fun toSymbolRecord(createdAt: Long = System.currentTimeMillis()): SymbolRecord {
        val material = StringBuilder()
        material.append("bukv-chat-symbol-v1|")
            .append(dialogId).append('|')
            .append(page).append('|')
            .append(gridW).append(gridH).append('|')
            .append(symbol).append('|')
            .append(mask.joinToString("/")).append('|')
            .append(startDate).append('|')
        for (idx in activeCells) {
            val tok = cells[idx]?.let { Crypto.b64d(it) } ?: ByteArray(0)
            material.append(Crypto.hexLower(Crypto.sha256(tok)))
        }
        val symbolId = Crypto.hexLower(Crypto.sha256(material.toString().toByteArray()))
        return SymbolRecord(
            symbolId, contact, relayUrl, secretB64, dialogId, gridW, gridH, mask,
            symbol, startDate, epoch, page, HashMap(cells), createdAt,
        )
    }

    /** JSON-приглашение: всё, что нужно второму устройству, чтобы читать/писать в этом диалоге. */
    fun invite(relayUrl: String): String {
        val j = JSONObject()
        j.put("v", 1)
        j.put("relay", relayUrl.trimEnd(*charArrayOf()))
        j.put("dialog_id", dialogId)
        j.put("secret", secretB64)
        j.put("grid", JSONObject().put("w", gridW).put("h", gridH))
        j.put("mask", JSONArray(mask))
        j.put("symbol", symbol)
        j.put("start_date", startDate)
        j.put("epoch", epoch)
        inboxTag?.let { j.put("inbox_tag", it) }
        return j.toString()
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("", id); put("contact", contact); put("relayUrl", relayUrl); put("secretB64", secretB64)
        put("dialogId", dialogId); put("gridW", gridW); put("gridH", gridH)
        put("mask", JSONArray(mask)); put("symbol", symbol); put("startDate", startDate)
        put("epoch", epoch); put("page", page)
        val cobj = JSONObject(); cells.forEach { (i, t) -> cobj.put(i.toString(), t) }; put("cells", cobj)
        put("ownCells", JSONArray(ownCells.toList()))
        put("createdAt", createdAt)
        contactId?.let { put("contactId", it) }
        inboxTag?.let { put("inboxTag", it) }
    }

    companion object {
        /**
         * Создаёт диалог для контакта в рамках Цепочки: dialog_secret выводится из секрета
         * цепочки контакта, а inbox-тег диалога = тег цепочки. relay/contact берём из контакта.
         */
        fun newDialogForContact(contact: ContactRecord, gridW: Int, gridH: Int, mask: List<String>,
                                 symbol: String,
                                 startDate: Long = System.currentTimeMillis() / 1000): DialogRecord {
            val dialogId = Crypto.hexLower(Crypto.randomBytes(16))
            val dialogSecret = Crypto.deriveDialogSecret(contact.getSecret(), dialogId)
            return DialogRecord(
                id = java.util.UUID.randomUUID().toString(),
                contact = contact.name,
                relayUrl = contact.relayUrl,
                secretB64 = Crypto.b64e(dialogSecret),
                dialogId = dialogId,
                gridW = gridW, gridH = gridH, mask = mask,
                symbol = symbol, startDate = startDate, epoch = 0,
                contactId = contact.id, inboxTag = contact.tag,
            )
        }

        fun fromInvite(inviteText: String, contact: String,
                       fallbackRelay: String = "https://relay.example"): DialogRecord {
            val t = inviteText.trim()
            if (!t.startsWith("{")) throw CryptoException("")
            return try {
                val j = JSONObject(t)
                if (j.optInt("v", 0) != 1) throw CryptoException("Неизвестная версия приглашения")
                val secretB64 = j.getString("secret")
                if (Crypto.b64d(secretB64).size != 32) throw CryptoException("Ключ в приглашении повреждён")
                val g = j.getJSONObject("grid")
                val ma = j.getJSONArray("mask")
                val mask = (0 until ma.length()).map { ma.getString(it) }
                val w = g.getInt("w"); val h = g.getInt("h")
                if (w !in 1..32 || h !in 1..32 || mask.size != h || mask.any { it.length != w }) throw CryptoException("Некорректное поле в приглашении")
                DialogRecord(
                    id = java.util.UUID.randomUUID().toString(),
                    contact = contact.ifBlank { "" },
                    relayUrl = j.optString("relay", fallbackRelay).trimEnd(*charArrayOf()),
                    secretB64 = secretB64,
                    dialogId = j.getString("dialog_id"),
                    gridW = w, gridH = h, mask = mask,
                    symbol = j.getString("symbol"),
                    startDate = j.getLong("start_date"),
                    epoch = j.optInt("epoch", 0),
                    inboxTag = j.optString("inbox_tag").ifEmpty { null },
                )
            } catch (e: CryptoException) { throw e } catch (e: Exception) {
                throw CryptoException("Приглашение повреждено или скопировано не полностью. Скопируйте его целиком кнопкой «Копировать».")
            }
        }

        fun newDialog(contact: String, secret: ByteArray, gridW: Int, gridH: Int,
                      mask: List<String>, symbol: String, relayUrl: String,
                      startDate: Long = System.currentTimeMillis() / 1000): DialogRecord {
            return DialogRecord(
                id = java.util.UUID.randomUUID().toString(),
                contact = contact.ifBlank { "" },
                relayUrl = relayUrl.trimEnd(*charArrayOf()),
                secretB64 = Crypto.b64e(secret),
                dialogId = Crypto.hexLower(Crypto.randomBytes(16)),
                gridW = gridW, gridH = gridH, mask = mask, symbol = symbol, startDate = startDate,
            )
        }

        fun fromJson(o: JSONObject): DialogRecord {
            val ma = o.getJSONArray("mask")
            val cobj = o.optJSONObject("cells")
            val cells = mutableMapOf<Int, String>()
            cobj?.keys()?.forEach { k -> cells[k.toInt()] = cobj.getString(k) }
            val a = o.optJSONArray("ownCells")
            val own = if (a != null) (0 until a.length()).map { a.getInt(it) }.toMutableSet() else mutableSetOf()
            return DialogRecord(
                id = o.getString(""), contact = o.getString("contact"), relayUrl = o.getString("relayUrl"),
                secretB64 = o.getString("secretB64"), dialogId = o.getString("dialogId"),
                gridW = o.getInt("gridW"), gridH = o.getInt("gridH"),
                mask = (0 until ma.length()).map { ma.getString(it) },
                symbol = o.getString("symbol"), startDate = o.getLong("startDate"),
                epoch = o.optInt("epoch", 0), page = o.optInt("page", 0),
                cells = cells, ownCells = own,
                createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                contactId = o.optString("contactId", "").ifBlank { null },
                inboxTag = o.optString("inboxTag", "").ifBlank { null },
            )
        }
    }
}
