package com.solmelia.app.core.crypto

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

/**
 * 登录/注册/重置密码的密码加密：RSA 公钥（auth/public-key 下发）+ PKCS#1 v1.5 填充。
 */
object RsaEncryptor {

    /**
     * publicKey 可为 PEM（-----BEGIN PUBLIC KEY-----）或裸 Base64 的 X.509 SubjectPublicKeyInfo。
     * 返回标准 Base64（无换行）。
     */
    fun encrypt(plain: String, publicKey: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, parsePublicKey(publicKey))
        val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(encrypted)
    }

    private fun parsePublicKey(publicKey: String): PublicKey {
        val body = publicKey
            .replace(PEM_BOUNDARY, "")
            .filterNot { it.isWhitespace() }
        val der = Base64.getDecoder().decode(body)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }

    // PEM 首尾行，如 -----BEGIN PUBLIC KEY----- / -----END PUBLIC KEY-----。
    private val PEM_BOUNDARY = Regex("-----(BEGIN|END)[^-]*-----")
}
