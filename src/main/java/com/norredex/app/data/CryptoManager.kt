package com.norredex.app.data

/**
 * Encrypted note bodies. The app holds no key and knows no cipher format, so no body is recognised
 * as encrypted: notesFlow drops every row flagged encrypted, and nothing is ever decrypted.
 */
object CryptoManager {
    fun isEncrypted(body: String): Boolean = false

    fun assertEncrypted(body: String): String {
        require(isEncrypted(body)) { "암호화된 노트를 읽을 수 없습니다." }
        return body
    }

    fun decrypt(body: String): String = throw IllegalStateException("암호화된 노트를 읽을 수 없습니다.")
}
