package com.oblaria.microbus.session

/**
 * Holds ByteArray fields, so the generated equals compares them by reference; a copy with equal
 * bytes still counts as a change for Compose.
 */
data class SessionInfo(
    val role: AppRole? = null,
    val phone: String? = null,
    val busId: Int? = null,
    val token: String? = null,
    val walletKey: ByteArray? = null,
    val walletId: ByteArray? = null,
    val busKey: ByteArray? = null,
) {
    /** A phone identity is known (not blank) — this alone is NOT a login. */
    val hasPhone: Boolean get() = !phone.isNullOrBlank()

    /**
     * A real, authenticated credential: a non-blank bearer token together with a phone and a
     * role. Phone or role alone is not enough.
     */
    val isAuthenticated: Boolean get() = !token.isNullOrBlank() && hasPhone && role != null
}
