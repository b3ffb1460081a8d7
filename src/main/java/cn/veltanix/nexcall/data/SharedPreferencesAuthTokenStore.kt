/*
 * Persists a login session in a private SharedPreferences file and reads it back through the
 * AuthTokenStore interface. The accountLoginName and contactName getters fall back to the old
 * phone and name keys, so values saved before those keys were removed are still returned. The
 * device id is created on first request and is not removed by clear(), so it stays the same across
 * logouts. Login state depends only on whether a token is stored.
 */
package cn.veltanix.nexcall.data

import android.content.Context
import android.os.Build
import java.util.UUID

class SharedPreferencesAuthTokenStore(
    context: Context,
) : AuthTokenStore {
    private val prefs = context.getSharedPreferences("nexcall_auth", Context.MODE_PRIVATE)

    override fun save(
        token: String,
        accountLoginName: String,
        contactName: String,
        contactPhone: String,
        companyName: String,
    ) {
        // The legacy "phone" and "name" keys are replaced by the account login name and contact name.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ACCOUNT_LOGIN_NAME, accountLoginName)
            .remove(KEY_PHONE)
            .putString(KEY_CONTACT_NAME, contactName)
            .putString(KEY_CONTACT_PHONE, contactPhone)
            .putString(KEY_COMPANY_NAME, companyName)
            .remove(KEY_NAME)
            .apply()
    }

    override fun token(): String? = prefs.getString(KEY_TOKEN, null)

    override fun accountLoginName(): String? =
        prefs.getString(KEY_ACCOUNT_LOGIN_NAME, null) ?: prefs.getString(KEY_PHONE, null)

    override fun contactName(): String? = prefs.getString(KEY_CONTACT_NAME, null) ?: prefs.getString(KEY_NAME, null)

    override fun contactPhone(): String? = prefs.getString(KEY_CONTACT_PHONE, null)

    override fun companyName(): String? = prefs.getString(KEY_COMPANY_NAME, null)

    /**
     * Returns the stored id if it is not blank, and a blank stored id is replaced as well.
     * Otherwise it builds a random UUID-based id, writes it asynchronously with apply() and
     * returns it.
     */
    override fun deviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val generated = "android-${UUID.randomUUID()}"
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    /**
     * Joins the trimmed manufacturer and model and skips blank parts: "" and "Pixel 7" give "Pixel
     * 7", and if both are blank the result is "Android".
     */
    override fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }
    }

    override fun avatarPath(): String? = prefs.getString(KEY_AVATAR_PATH, null)

    /**
     * A null or blank path removes the key, so avatarPath() then returns null rather than an empty
     * string.
     */
    override fun saveAvatarPath(path: String?) {
        prefs.edit().apply {
            if (path.isNullOrBlank()) {
                remove(KEY_AVATAR_PATH)
            } else {
                putString(KEY_AVATAR_PATH, path)
            }
        }.apply()
    }

    /**
     * Checks only that the token key exists, not what it holds.
     */
    override fun isLoggedIn(): Boolean = token() != null

    override fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_ACCOUNT_LOGIN_NAME)
            .remove(KEY_PHONE)
            .remove(KEY_CONTACT_NAME)
            .remove(KEY_CONTACT_PHONE)
            .remove(KEY_COMPANY_NAME)
            .remove(KEY_NAME)
            .remove(KEY_AVATAR_PATH)
            .apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_ACCOUNT_LOGIN_NAME = "account_login_name"
        const val KEY_PHONE = "phone"
        const val KEY_CONTACT_NAME = "contact_name"
        const val KEY_CONTACT_PHONE = "contact_phone"
        const val KEY_COMPANY_NAME = "company_name"
        const val KEY_NAME = "name"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_AVATAR_PATH = "avatar_path"
    }
}
