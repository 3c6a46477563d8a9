package com.priviza.ru

class RelayException(message: String) : Exception(message)
