/*
 * Holds one user's account and profile fields, filled reflectively from the login answer; the
 * accessors return them unchanged, except settings.
 */
package login.api.model

import com.google.gson.JsonElement

/** A signed-in user as the login answer gives it. */
class UserData {
    private var userName: String? = null
    private var profile: JsonElement? = null
    private var settings: JsonElement? = null
    private var city: String? = null
    private var email: String? = null
    private var phone: String? = null
    /**
     * Integer ids stay 0 when the answer omits them.
     */
    private var accountId = 0
    private var userId = 0
    private var role: String? = null
    private var timeZone: String? = null
    private var companyId = 0
    private var userKey: String? = null
    private var state: String? = null
    private var zip: String? = null
    private var country: String? = null
    private var address: String? = null

    fun userName() = userName
    fun profile() = profile
    /**
     * A JSON null is folded into Kotlin null, so callers test one empty case; profile() does not
     * do this and may return a JsonNull.
     */
    fun settings() = settings?.takeUnless { it.isJsonNull }
    fun city() = city
    fun email() = email
    fun phone() = phone
    fun accountId() = accountId
    fun userId() = userId
    fun role() = role
    fun timeZone() = timeZone
    fun companyId() = companyId
    fun userKey() = userKey
    fun state() = state
    fun zip() = zip
    fun country() = country
    fun address() = address
}
