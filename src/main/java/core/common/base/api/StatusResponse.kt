/*
 * All fields stay null unless the parsed answer supplies them.
 */
package core.common.base.api

/** The API server's answer read for its outcome and language only. */
class StatusResponse {
    val status: String? = null
    val language: String? = null
    val lngCode: String? = null
    val localeVariant: String? = null
}
