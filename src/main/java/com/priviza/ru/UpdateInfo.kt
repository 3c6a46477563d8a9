/*
 * Describes one app update: version code and name, APK URL, SHA-256 string, notes.
 */
package com.priviza.ru

data class UpdateInfo(val versionCode: Int, val versionName: String, val apkUrl: String, val sha256: String, val notes: String)
