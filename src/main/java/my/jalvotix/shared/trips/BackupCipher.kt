/*
 * Declares what backup code needs from a cipher: passphrase-based encrypt and decrypt that take a
 * caller-supplied salt and IV, plus a source of random bytes.
 */
package my.jalvotix.shared.trips

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Seam for the backup export/import cipher; [JvmBackupCipher] is the JVM
 * implementation (AES/GCM + PBKDF2WithHmacSHA256).
 */
interface BackupCipher {
    fun encrypt(
        plain: ByteArray,
        passphrase: String,
        salt: ByteArray,
        iv: ByteArray,
    ): ByteArray

    /**
     * Declaring the checked crypto exceptions makes Java callers handle failed decryption, such as
     * a wrong passphrase or altered data.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Only the passphrase, salt and IV that were passed to encrypt recover the original bytes.
     */
    fun decrypt(
        sealed: ByteArray,
        passphrase: String,
        salt: ByteArray,
        iv: ByteArray,
    ): ByteArray

    fun random(size: Int): ByteArray
}
