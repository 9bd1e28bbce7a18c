/*
 * Fields are filled reflectively when the answer is parsed.
 */
package core.common.base.network

/** The login answer: outcome, the users it found and the language and warning the server gives. */
class ApiResponse2<T> {
    private var status: String? = null
    private var data: T? = null
    private var lngCode: String? = null
    private var wrngMsg: String? = null

    fun status() = status
    /**
     * Throws when data is absent; call it only on an answer that carries data.
     */
    fun data(): T = data!!
    fun lngCode() = lngCode
    fun wrngMsg() = wrngMsg
}
