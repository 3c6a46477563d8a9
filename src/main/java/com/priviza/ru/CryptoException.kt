package com.priviza.ru

/** Ошибка шифрования, расшифровки или разбора приглашения. */
class CryptoException(message: String) : Exception(message)
