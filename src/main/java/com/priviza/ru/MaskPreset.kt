package com.priviza.ru

/** Предустановка маски: название, размер, строки маски и символ. */
internal data class MaskPreset(val title: String, val w: Int, val h: Int, val mask: List<String>, val symbol: String)
