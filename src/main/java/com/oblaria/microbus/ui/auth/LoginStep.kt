/*
 * Lists the login stages in order: phone entry, OTP entry, then verification.
 */
package com.oblaria.microbus.ui.auth

enum class LoginStep {
    Phone,
    Otp,
    Verifying,
}
