/*
 * Bundles vault data with its SecretKey, salt bytes and a hidden flag.
 */
package com.priviza.ru

import javax.crypto.SecretKey

data class UnlockedVault(val data: VaultData, val key: SecretKey, val salt: ByteArray, val hidden: Boolean)
