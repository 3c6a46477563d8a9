/*
 * Plain Exception subclass that carries a message and no cause.
 */
package com.priviza.ru

class UpdateException(message: String) : Exception(message)
