/*
 * Turns a PNG page into a map from tile number to a 512-byte token. decodePage first checks that
 * the bitmap size fits a whole grid of tiles exactly. For each tile whose marker pixel is dark, it
 * samples the 12 cell centres of each of 410 glyphs into a string of '1' and '0', looks that
 * string up in the catalog map, and hands the indices to decodeToken for bit packing. The catalog
 * map is built once by loadGlyphs and cached in a volatile field shared by all later calls.
 */
package com.priviza.ru

import android.content.Context
import android.graphics.BitmapFactory
import org.json.JSONObject

/**
 * Декодер PNG-страниц с глифами в байты токенов.
 *
 * Каждый глиф 4×3 клетки распознаётся сопоставлением с записью в catalog.json
 * и даёт 10-битный индекс; индексы плитки собираются в 512-байтный токен.
 */
object GlyphCodec {
    /**
     * Each glyph is 4 cells wide and 3 tall, so every sampled key is exactly 12 characters.
     */
    private const val GLYPH_W = 4
    private const val GLYPH_H = 3

    /** Размер одной клетки глифа в пикселях. */
    private const val CELL = 2

    private const val GLYPH_PIX_W = GLYPH_W * CELL // 8
    private const val GLYPH_PIX_H = GLYPH_H * CELL // 6

    /**
     * GLYPH_GAP separates glyphs inside a tile, while CELL_GAP is the gap between whole tiles on
     * the page, as decodePage's step shows.
     */
    private const val GLYPH_GAP = 2
    private const val CELL_GAP = 10
    private const val GLYPH_PITCH_X = GLYPH_PIX_W + GLYPH_GAP // 10
    private const val GLYPH_PITCH_Y = GLYPH_PIX_H + GLYPH_GAP // 8

    /**
     * 410 glyphs times 10 bits gives 4100 bits, 4 more than a token's 4096, so decodeToken stops
     * once 512 bytes are filled and drops the surplus.
     */
    private const val BITS_PER_GLYPH = 10
    private const val ALPHABET_SIZE = 1 shl BITS_PER_GLYPH // 1024

    /** Размер токена в байтах. */
    private const val TOKEN_SIZE = 512

    /** Глифов в плитке: столько, чтобы хватило бит на весь токен. */
    private const val GLYPHS_PER_CELL = (TOKEN_SIZE * 8 + BITS_PER_GLYPH - 1) / BITS_PER_GLYPH // 410

    /**
     * 20 columns by 21 rows gives 420 slots, but only the first 410 are read, so the last row
     * holds 10 glyphs.
     */
    private const val GLYPH_COLS = 20
    private const val GLYPH_ROWS = (GLYPHS_PER_CELL + GLYPH_COLS - 1) / GLYPH_COLS // 21

    /** Сетка плиток и маркеры. */
    private const val MAX_GRID = 32
    /**
     * The marker is sampled at its centre, 3 + 2 = 5 pixels in from the tile's top-left corner on
     * both axes.
     */
    private const val MARKER_SIZE = 4
    private const val MARKER_OFFSET = 3
    private const val PAGE_MARGIN = 16
    private const val TILE_MARGIN = 10

    /** Геометрия плитки: область данных + поля. */
    private const val DATA_W = GLYPH_COLS * GLYPH_PITCH_X - GLYPH_GAP // 198
    private const val DATA_H = GLYPH_ROWS * GLYPH_PITCH_Y - GLYPH_GAP // 166
    /**
     * Worked example: a page 3 tiles wide must be 2*16 + 3*218 + 2*10 = 706 pixels wide.
     */
    private const val TILE_W = DATA_W + TILE_MARGIN * 2 // 218
    private const val TILE_H = DATA_H + TILE_MARGIN * 2 // 186

    /**
     * Volatile so a map published inside the synchronized block is visible to threads taking the
     * unlocked fast path in loadGlyphs.
     */
    @Volatile
    private var glyphToIndex: Map<String, Int>? = null

    /** catalog.json: строка глифа (строки "g", склеенные подряд) -> индекс 0..1023. */
    private fun loadGlyphs(context: Context): Map<String, Int> {
        glyphToIndex?.let { return it }
        synchronized(this) {
            // The second check inside the lock stops two threads from both parsing the asset after
            // missing the first check together.
            glyphToIndex?.let { return it }
            val json = context.assets.open("catalog.json").bufferedReader().use { it.readText() }
            val items = JSONObject(json).getJSONArray("items")
            val map = HashMap<String, Int>(ALPHABET_SIZE * 2)
            // Индексов не больше, чем вмещает BITS_PER_GLYPH.
            val n = minOf(ALPHABET_SIZE, items.length())
            for (i in 0 until n) {
                val rows = items.getJSONObject(i).getJSONArray("g")
                // A key only matches if its "g" strings join into the form decodePage samples: '1'
                // for a dark cell and '0' for a light one, row by row.
                val key = buildString(GLYPH_W * GLYPH_H) {
                    for (r in 0 until rows.length()) append(rows.getString(r))
                }
                // If two items have the same glyph string, the later index overwrites the earlier
                // one.
                map[key] = i
            }
            glyphToIndex = map
            return map
        }
    }

    /**
     * Сборка 512-байтного токена из индексов глифов (по 10 бит каждый):
     * биты идут подряд старшими вперёд, байты берутся из аккумулятора
     * по мере накопления.
     */
    private fun decodeToken(indices: IntArray): ByteArray {
        // acc holds pending bits and only its low `bits` bits matter, at most 17, so high bits
        // shifted out of the Int are never needed. Example: indices 0x3FF then 0 emit 0xFF, then
        // 0xC0.
        var acc = 0
        var bits = 0
        val out = ByteArray(TOKEN_SIZE)
        var o = 0
        for (idx in indices) {
            // Masking with 0x3FF keeps only the low 10 bits of each index.
            acc = (acc shl BITS_PER_GLYPH) or (idx and 0x3FF)
            bits += BITS_PER_GLYPH
            while (bits >= 8) {
                bits -= 8
                out[o++] = ((acc ushr bits) and 0xFF).toByte()
                if (o == TOKEN_SIZE) return out
            }
        }
        // Reached only when the indices give fewer than 4096 bits, meaning fewer than 410 glyphs.
        throw GlyphException("Недостаточно глифов в cb")
    }

    /**
     * Unweighted mean of R, G and B in 0..255. Alpha is ignored.
     */
    private fun luminance(pixel: Int): Int {
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        return (r + g + b) / 3
    }

    /**
     * PNG страницы -> Map(номер плитки -> 512-байтный токен). Семплируются
     * центры клеток. Плитки со светлым маркером пропускаются, остальные
     * обязаны декодироваться, иначе страница битая.
     */
    fun decodePage(context: Context, png: ByteArray): Map<Int, ByteArray> {
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
            ?: throw GlyphException("Не удалось открыть PNG")
        val width = bmp.width
        val height = bmp.height
        // Шаг плиток: плитка плюс промежуток между плитками.
        val stepX = TILE_W + CELL_GAP
        val stepY = TILE_H + CELL_GAP
        // Width is 2*16 plus n*218 plus (n-1)*10 gaps, so adding one gap back makes the span an
        // exact multiple of stepX (228).
        val wSpan = width - PAGE_MARGIN * 2 + CELL_GAP
        val hSpan = height - PAGE_MARGIN * 2 + CELL_GAP
        // Any extra or missing pixel on either axis rejects the page instead of guessing an
        // offset.
        if (wSpan <= 0 || hSpan <= 0 || wSpan % stepX != 0 || hSpan % stepY != 0) {
            throw GlyphException("Неожиданный размер страницы")
        }
        val grid = wSpan / stepX
        val rows = hSpan / stepY
        if (grid !in 1..MAX_GRID || rows !in 1..MAX_GRID) {
            throw GlyphException("Недопустимое поле")
        }
        // The catalog is loaded only after the geometry checks pass.
        val glyphs = loadGlyphs(context)
        val out = LinkedHashMap<Int, ByteArray>()
        // The array is reused for every tile. Each slot is overwritten before decodeToken reads
        // it.
        val indices = IntArray(GLYPHS_PER_CELL)
        for (row in 0 until rows) {
            for (col in 0 until grid) {
                val tx = col * stepX + PAGE_MARGIN
                val ty = row * stepY + PAGE_MARGIN
                val mx = tx + MARKER_OFFSET + MARKER_SIZE / 2
                val my = ty + MARKER_OFFSET + MARKER_SIZE / 2
                // A tile whose marker pixel is light (luminance 128 or more) is left out of the
                // result entirely.
                if (luminance(bmp.getPixel(mx, my)) >= 128) continue // без стены
                val ox = tx + TILE_MARGIN
                val oy = ty + TILE_MARGIN
                for (i in 0 until GLYPHS_PER_CELL) {
                    val gr = i / GLYPH_COLS
                    val gc = i % GLYPH_COLS
                    val gx = ox + gc * GLYPH_PITCH_X
                    val gy = oy + gr * GLYPH_PITCH_Y
                    val s = StringBuilder(GLYPH_W * GLYPH_H)
                    for (py in 0 until GLYPH_H) {
                        for (px in 0 until GLYPH_W) {
                            // Adds CELL / 2 = 1 so the sample falls in the middle of each 2-pixel
                            // cell.
                            val pix = bmp.getPixel(
                                gx + px * CELL + CELL / 2,
                                gy + py * CELL + CELL / 2,
                            )
                            s.append(if (luminance(pix) < 128) '1' else '0')
                        }
                    }
                    // One unknown glyph in any tile aborts the whole page.
                    val idx = glyphs[s.toString()]
                        ?: throw GlyphException("Глиф не найден в каталоге")
                    indices[i] = idx
                }
                // Tile numbers run row-major across the grid: row 1, column 2 in a 3-wide grid
                // gives 5. LinkedHashMap keeps them in ascending order.
                out[row * grid + col] = decodeToken(indices)
            }
        }
        // The bitmap must not be used after recycle, so this comes after all pixel reads.
        bmp.recycle()
        return out
    }
}
