/*
 * Keeps one set of SIP credentials in private shared preferences, encrypted with an AES-GCM key
 * held in the Android keystore. save serialises them to JSON, encrypts them with a fresh cipher
 * and stores the IV and ciphertext as one Base64 string; load reverses those steps. Both get the
 * key through key(), which creates it on first use. clear deletes both the payload and the key, so
 * the next save runs under a new key.
 */
package app.teltedor.participant.pjsip

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.teltedor.participant.sip.SipAccountCredentials
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Stores SIP credentials as one AES-GCM payload encrypted with a key held in the Android keystore.
 */
internal class AndroidKeystoreSipCredentialStore(
    context: Context
) : SipCredentialStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    override fun save(credentials: SipAccountCredentials) {
        val plaintext = JSONObject()
            .put("server", credentials.server)
            .put("username", credentials.username)
            .put("password", credentials.password)
            .put("teltedorNumber", credentials.teltedorNumber)
            .toString()
            .toByteArray(Charsets.UTF_8)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks one, and it must be read back from cipher.iv
        // because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(plaintext)
        // Standard Base64 never emits a dot, so load can split the stored value back into exactly
        // two parts, IV first and ciphertext second.
        val stored = listOf(cipher.iv, ciphertext).joinToString(SEPARATOR) { value ->
            Base64.encodeToString(value, Base64.NO_WRAP)
        }

        preferences.edit().putString(CREDENTIALS_KEY, stored).commit()
    }

    override fun load(): SipAccountCredentials? {
        return runCatching {
            // When nothing is stored, this return leaves load directly with null and skips the
            // getOrElse branch, so the key is not deleted.
            val stored = preferences.getString(CREDENTIALS_KEY, null) ?: return null
            val parts = stored.split(SEPARATOR)
            require(parts.size == 2)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A wrong key, a wrong IV or altered ciphertext makes doFinal throw, which ends in the
            // getOrElse branch below.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(parts[0], Base64.NO_WRAP))
            )

            val json = JSONObject(
                String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
            )
            SipAccountCredentials(
                server = json.getString("server"),
                username = json.getString("username"),
                password = json.getString("password"),
                teltedorNumber = json.optString("teltedorNumber").takeIf {
                    // optString gives an empty string for a missing number, which fails this
                    // check. Only six digits starting with 2, such as 212345, are kept; anything
                    // else becomes null.
                    Regex("""2[0-9]{5}""").matches(it)
                }
            )
        }.getOrElse {
            // Unreadable or invalid stored data is discarded together with the key.
            clear()
            null
        }
    }

    override fun clear() {
        // Remove the stored payload synchronously.
        preferences.edit().remove(CREDENTIALS_KEY).commit()

        // Failures while deleting the keystore entry are ignored.
        runCatching {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
                deleteEntry(KEY_ALIAS)
            }
        }
    }

    /**
     * Returns the key stored under the alias, or generates one. Generating through the
     * AndroidKeyStore provider also stores the key under that alias, so later calls find it.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val PREFERENCES_NAME = "teltedor.participant.secure-sip"
        const val CREDENTIALS_KEY = "credentials"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "teltedor.participant.sip-credentials.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_LENGTH_BITS = 128
        const val SEPARATOR = "."
    }
}
