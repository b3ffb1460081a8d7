/*
 * Contract for storing the login token, the account and contact details and an avatar path, with a
 * login check and a clear.
 */
package cn.veltanix.nexcall.data

/** 登录令牌与账号信息的存储。 */
interface AuthTokenStore {
    fun save(
        token: String,
        accountLoginName: String,
        contactName: String,
        contactPhone: String,
        companyName: String,
    )

    fun token(): String?
    fun accountLoginName(): String?
    fun contactName(): String?
    fun contactPhone(): String?
    fun companyName(): String?
    fun deviceId(): String
    /**
     * deviceName, like deviceId above, returns a non-null String, unlike the account getters.
     */
    fun deviceName(): String
    fun avatarPath(): String?
    fun saveAvatarPath(path: String?)
    fun isLoggedIn(): Boolean
    fun clear()
}
