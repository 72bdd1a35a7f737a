/*
 * Immutable snapshot of the login state; the defaults give a fresh start at the phone step, with
 * empty inputs, no error and no resend countdown.
 */
package com.oblaria.microbus.ui.auth

import com.oblaria.microbus.session.AppRole

data class LoginUiState(
    val step: LoginStep = LoginStep.Phone,
    val phone: String = "",
    val otp: String = "",
    val errorMessage: String? = null,
    val sending: Boolean = false,
    val loggedInRole: AppRole? = null,
    val alreadyActiveOnOtherDevice: Boolean = false,
    val resendSecondsLeft: Int = 0,
)
