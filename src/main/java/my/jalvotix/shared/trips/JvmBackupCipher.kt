/*
 * Stretches the passphrase with PBKDF2 into an AES key and seals data with AES-GCM, whose 128-bit
 * tag lets decrypt detect a wrong passphrase or altered bytes. Every encrypt and decrypt call
 * derives the key again from the passphrase and salt.
 */
package my.jalvotix.shared.trips

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM + PBKDF2WithHmacSHA256 (210 000 rounds). */
class JvmBackupCipher : BackupCipher {
    /**
     * One SecureRandom instance serves every random call on this object.
     */
    private val random = SecureRandom()

    override fun random(size: Int) = ByteArray(size).also { random.nextBytes(it) }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun key(
        passphrase: String,
        salt: ByteArray,
    ): SecretKeySpec {
        // Asking for 256 bits yields an AES-256 key.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ROUNDS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    override fun encrypt(
        plain: ByteArray,
        passphrase: String,
        salt: ByteArray,
        iv: ByteArray,
    ): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A GCM key must never be reused with the same IV, so each encryption needs a new IV.
        c.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        // The result is the ciphertext followed by the 16-byte tag, so 100 plain bytes give 116.
        return c.doFinal(plain)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun decrypt(
        sealed: ByteArray,
        passphrase: String,
        salt: ByteArray,
        iv: ByteArray,
    ): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        // doFinal checks the tag before returning anything, and a mismatch throws
        // AEADBadTagException, a subclass of BadPaddingException.
        return c.doFinal(sealed)
    }

    private companion object {
        /**
         * Changing this count changes every derived key, so existing backups would no longer
         * decrypt.
         */
        const val ROUNDS = 210_000
    }
}
