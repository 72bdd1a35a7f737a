package com.oblaria.microbus.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel حالة شاشة الدخول.
 *
 * يدير خطوتي التدفق:
 *  1) الرقم: التحقق من الصيغة → AuthRepository.requestOtp + عدّاد إعادة الإرسال.
 *  2) الرمز: التحقق من الطول (6) → AuthRepository.verifyOtp → اعتماد الدور من الجلسة.
 */
class LoginViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    private var countdownJob: Job? = null

    /** يقبل أرقام فقط بحدّ أقصى 10 (الفراغ يتكفّل به الـ VisualTransformation). */
    fun setPhone(value: String) {
        // Non-digits are dropped, then the input is cut to 10 digits. For example, "09 12-345
        // 6789" becomes "0912345678".
        val digits = value.filter(Char::isDigit).take(10)
        _state.update { it.copy(phone = digits, errorMessage = null) }
    }

    /** يقبل أرقام فقط بحدّ أقصى 6 للرمز. */
    fun setOtp(value: String) {
        val digits = value.filter(Char::isDigit).take(6)
        _state.update { it.copy(otp = digits, errorMessage = null) }
    }

    /** الخطوة 1 → 2: التحقق محلياً أولاً ثم طلب الرمز. */
    fun requestOtp() {
        val phone = _state.value.phone
        // The check runs locally before any network call. The number must be exactly 10 digits and
        // start with 09.
        if (!Regex("^09\\d{8}$").matches(phone)) {
            _state.update { it.copy(errorMessage = "يجب أن يبدأ الرقم بـ 09 ويتكون من 10 أرقام") }
            return
        }
        sendOtp(phone)
    }

    /** إعادة إرسال الرمز — مسموحة فقط بعد انتهاء عدّاد إعادة الإرسال. */
    fun resendOtp() {
        val s = _state.value
        // A resend is ignored unless the user is on the code step, no request is in flight and the
        // cooldown has reached 0.
        if (s.step == LoginStep.Otp && !s.sending && s.resendSecondsLeft <= 0) {
            sendOtp(s.phone)
        }
    }

    private fun sendOtp(phone: String) {
        // The sending flag is set before the request starts. resendOtp checks it, so repeated taps
        // don't fire a second request.
        _state.update { it.copy(sending = true, errorMessage = null) }
        viewModelScope.launch {
            when (val r = AuthRepository.requestOtp(phone)) {
                is NetResult.Ok -> {
                    _state.update {
                        // On success the previous code is cleared, so a code typed for an older
                        // OTP can't be submitted against the new one.
                        it.copy(sending = false, step = LoginStep.Otp, otp = "")
                    }
                    startResendCountdown()
                }
                is NetResult.ServerError -> _state.update {
                    it.copy(sending = false, errorMessage = otpRequestErrorText(r.httpStatus))
                }
                is NetResult.NetworkError -> _state.update {
                    it.copy(sending = false, errorMessage = "لم نتمكن من الاتصال — تأكد من الإنترنت")
                }
            }
        }
    }

    /** رموز HTTP لطلب الرمز → نص عربي. */
    private fun otpRequestErrorText(status: Int): String = when (status) {
        400 -> "يجب أن يبدأ الرقم بـ 09 ويتكون من 10 أرقام"
        else -> "حاول مرة أخرى"
    }

    /**
     * The cooldown lasts 45 seconds by default. Any countdown that is already running is cancelled
     * first, so two loops never decrement resendSecondsLeft at once after a resend.
     */
    private fun startResendCountdown(seconds: Int = RESEND_COOLDOWN_SECONDS) {
        countdownJob?.cancel()
        _state.update { it.copy(resendSecondsLeft = seconds) }
        countdownJob = viewModelScope.launch {
            var left = seconds
            // The counter ticks once per second and stops at 0, which is the value resendOtp needs
            // before it allows another send.
            while (left > 0) {
                delay(1000)
                left--
                _state.update { it.copy(resendSecondsLeft = left) }
            }
        }
    }

    /** الخطوة 2 → 3: تحقق من الطول ثم verify واعتماد الدور من الجلسة. */
    fun verifyOtp() {
        val phone = _state.value.phone
        val code = _state.value.otp
        // Because setOtp caps the code at 6 digits, only shorter codes are rejected here.
        if (code.length != 6) {
            _state.update { it.copy(errorMessage = "يجب أن يتكون الرمز من 6 أرقام") }
            return
        }
        // The device-lock flag is reset on every attempt. It only becomes true again when the server
        // answers 409.
        _state.update { it.copy(step = LoginStep.Verifying, errorMessage = null, alreadyActiveOnOtherDevice = false) }
        viewModelScope.launch {
            when (val r = AuthRepository.verifyOtp(phone, code)) {
                is NetResult.Ok -> {
                    // If the session has no role after a successful verify, the role defaults to
                    // Passenger.
                    val role = Session.info.role ?: AppRole.Passenger
                    _state.update {
                        it.copy(loggedInRole = role)
                    }
                }
                is NetResult.ServerError -> _state.update {
                    // 409: الرمز مقفل
                    if (r.httpStatus == 409) {
                        // A 409 shows the locked state and sets no error text.
                        it.copy(step = LoginStep.Otp, alreadyActiveOnOtherDevice = true)
                    } else {
                        it.copy(
                            step = LoginStep.Otp,
                            errorMessage = verifyErrorText(r.httpStatus),
                        )
                    }
                }
                is NetResult.NetworkError -> _state.update {
                    it.copy(step = LoginStep.Otp, errorMessage = "لم نتمكن من الاتصال — تأكد من الإنترنت")
                }
            }
        }
    }

    /** رموز HTTP للتحقق من الرمز → نص عربي. */
    private fun verifyErrorText(status: Int): String = when (status) {
        400 -> "يجب أن يتكون الرمز من 6 أرقام"
        401 -> "الرمز غير صحيح — حاول مرة أخرى"
        else -> "حاول مرة أخرى"
    }

    /** تعديل الرقم: رجوع للخطوة 1 مع مسح الرمز والسماح بإرسال جديد. */
    fun goBackToPhone() {
        // The countdown must be stopped here. Otherwise it would keep writing resendSecondsLeft
        // after this line resets it to 0.
        countdownJob?.cancel()
        _state.update { it.copy(step = LoginStep.Phone, otp = "", errorMessage = null, resendSecondsLeft = 0) }
    }

    private companion object {
        /** مدة عدّاد إعادة الإرسال بالثواني. */
        const val RESEND_COOLDOWN_SECONDS = 45
    }
}
