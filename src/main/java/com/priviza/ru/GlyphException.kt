package com.priviza.ru

/** Ошибка декодирования страницы в GlyphCodec. */
class GlyphException(message: String) : Exception(message)
