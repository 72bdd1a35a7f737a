/*
 * Renders the phone-and-code sign-in screen from a LoginViewModel's state and sends each user
 * action back to that view model. LoginScreen collects the state, picks one of three step
 * composables from state.step, and keeps a support button pinned at the bottom of every step.
 * Input text, errors, the resend countdown, the sending flag and the device-lock flag all come
 * from that one state object. The composables here keep no state of their own; they only call
 * view-model methods such as setPhone, requestOtp, setOtp, resendOtp, verifyOtp and goBackToPhone.
 * When the state gains a non-null role, a keyed effect hands that role to the caller.
 */
package com.oblaria.microbus.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.Support
import com.oblaria.microbus.core.formatPhoneForDisplay
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.PrimaryButton
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.StatusBarIcons

/**
 * The sign-in screen: a **phone + OTP** flow.
 *
 *  1. "What's your phone number?" -> tap send OTP
 *  2. "Enter the verification code" -> tap verify
 *  3. -> [onLoggedIn] with the resolved role
 */
@Composable
fun LoginScreen(onLoggedIn: (AppRole) -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so typed text and
    // the current step outlive recomposition instead of being rebuilt each frame.
    val vm: LoginViewModel = viewModel()
    // collectAsState recomposes this screen on every new state emission, so every branch below
    // reads one consistent snapshot.
    val state by vm.state.collectAsState()

    // The moment verification resolves a role, hand off to navigation.
    LaunchedEffect(state.loggedInRole) {
        // The effect is keyed on the role, so it runs again only when the role changes. A null
        // role does nothing, and recompositions with the same role do not call onLoggedIn a second
        // time.
        state.loggedInRole?.let(onLoggedIn)
    }
    // Android system Back inside the OTP step returns to the phone step
    // instead of finishing the app (in the phone step, back finishes the activity).
    val activity = findActivity(LocalContext.current)
    // The two handlers are tied to different steps, so at most one is enabled at a time. In the
    // Verifying step neither is enabled, and Back goes to whatever handler sits below them.
    BackHandler(enabled = state.step == LoginStep.Otp) { vm.goBackToPhone() }
    // If no Activity is found in the context chain, activity is null and Back in the phone step
    // does nothing.
    BackHandler(enabled = state.step == LoginStep.Phone) { activity?.finish() }

    StatusBarIcons(true)
    AppBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(32.dp))
            when (state.step) {
                LoginStep.Phone -> PhoneStep(state, vm)
                LoginStep.Otp -> OtpStep(state, vm)
                LoginStep.Verifying -> VerifyingStep()
            }

            // The weighted spacer pushes the support button to the bottom.
            Spacer(Modifier.weight(1f))
            // The support button sits outside the when, so it appears in all three steps,
            // including Verifying.
            SupportLink()
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Full-width support button at the bottom of the login steps. */
@Composable
private fun SupportLink() {
    // The context is read during composition and captured by the click lambda, because
    // LocalContext cannot be read inside onClick.
    val context = LocalContext.current
    TextButton(
        onClick = { Support.contact(context, false) },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = AppColors.Charcoal),
    ) {
        Text("تواصل مع الدعم", fontSize = 16.sp)
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. The Activity
 * test must come first because Activity is itself a ContextWrapper; swapping the branches would
 * skip past it. A chain ending in a plain Context returns null.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

/** Title + supporting line for each step. */
@Composable
private fun StepHeader(title: String, subtitle: String) {
    // fillMaxWidth lets the title and subtitle align to the layout's start edge, even though the
    // parent Column centers its children.
    Column(Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = AppColors.Charcoal,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = subtitle,
            color = AppColors.Charcoal.copy(alpha = 0.7f),
            fontSize = 16.sp,
            lineHeight = 23.sp,
        )
    }
}

/**
 * This function has no layout of its own, so the spacer and the text go straight into the caller's
 * Column, leaving an 8dp gap between the field and the message. Callers invoke it only when
 * errorMessage is non-null.
 */
@Composable
private fun ErrorText(message: String) {
    Spacer(Modifier.height(8.dp))
    Text(
        text = message,
        color = AppColors.UmberLight,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** OutlinedTextField colors shared by the phone and OTP inputs. */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White.copy(alpha = 0.6f),
    unfocusedContainerColor = Color.White.copy(alpha = 0.4f),
    focusedBorderColor = AppColors.GreenDark,
    unfocusedBorderColor = AppColors.Charcoal.copy(alpha = 0.25f),
    focusedLabelColor = AppColors.GreenDark,
    unfocusedLabelColor = AppColors.Charcoal.copy(alpha = 0.7f),
    cursorColor = AppColors.GreenDark,
    errorBorderColor = AppColors.UmberLight,
    errorLabelColor = AppColors.UmberLight,
)

/**
 * The device-lock banner: shown when the account is active on another
 * phone. Prompts the user to sign out from the OTHER device first. No
 * button here: the resolution is on the other phone.
 */
@Composable
private fun AlreadyActiveCard() {
    // Modifier order matters: the tint and the outline use the same shape so they match. Padding
    // comes last, so the 16dp inset falls inside the border rather than outside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                AppColors.UmberLight.copy(alpha = 0.07f),
                RoundedCornerShape(Radii.field),
            )
            .border(
                1.dp,
                AppColors.UmberLight.copy(alpha = 0.3f),
                RoundedCornerShape(Radii.field),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "حسابك مفتوح على جهاز آخر",
            color = AppColors.UmberLight,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "يجب أولاً التأكد من أن الجهاز الآخر قام بمزامنة كل دفعاتك مع الخادم، ثم تسجيل الخروج منه. " +
                "بعد ذلك يمكنك تسجيل الدخول من هنا.\n\n" +
                "إذا لم يعد لديك وصول إلى الجهاز الآخر، تواصل مع الإدارة لتفعيل حسابك. " +
                "تنبيه: أي دفعات لم تتم مزامنتها ستُفقد.",
            color = AppColors.Charcoal.copy(alpha = 0.8f),
            fontSize = 16.sp,
            lineHeight = 23.sp,
        )
    }
}

@Composable
private fun PhoneStep(state: LoginUiState, vm: LoginViewModel) {
    StepHeader(
        title = "ما رقم هاتفك؟",
        subtitle = "سنرسل إليك رمز تحقق على هذا الرقم",
    )
    Spacer(Modifier.height(28.dp))

    // Forcing Ltr here makes the digits and the cursor run left to right even when the surrounding
    // layout is right to left. Only the field is wrapped, so the header and the button keep the
    // app's direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // isError switches the border and label to the UmberLight error colors set in fieldColors
        // whenever the view model holds an error message.
        OutlinedTextField(
            value = state.phone,
            onValueChange = { vm.setPhone(it) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = AppColors.Charcoal,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            ),
            label = { Text("رقم الهاتف") },
            placeholder = { Text("أدخل رقم هاتفك") },
            isError = state.errorMessage != null,
            // Display-only digit grouping; the stored value stays as typed.
            visualTransformation = PhoneNumberVisualTransformation,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            shape = RoundedCornerShape(Radii.field),
            colors = fieldColors(),
        )
    }

    // The same errorMessage that drives isError above is shown under the field, so the red outline
    // and the text always appear together.
    state.errorMessage?.let { ErrorText(it) }

    Spacer(Modifier.height(24.dp))
    // The button sends the phone currently held in state. The sending flag is passed as loading,
    // and enabled is left unset here.
    PrimaryButton(
        label = "إرسال الرمز",
        onClick = vm::requestOtp,
        loading = state.sending,
    )
}

@Composable
private fun OtpStep(state: LoginUiState, vm: LoginViewModel) {
    // The formatted phone is wrapped in the Unicode left-to-right isolate (U+2066) and pop
    // directional isolate (U+2069). This keeps the number's digit order intact inside a
    // right-to-left sentence and stops it from reordering the words around it.
    StepHeader(
        title = "أدخل رمز التحقق",
        subtitle = S.loginOtpHint("\u2066${formatPhoneForDisplay(state.phone)}\u2069"),
    )
    Spacer(Modifier.height(28.dp))

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The NumberPassword keyboard gives a digit keypad, but no visual transformation is set,
        // so the code stays visible. Centered text with 8sp letter spacing spreads the digits
        // apart.
        OutlinedTextField(
            value = state.otp,
            onValueChange = { vm.setOtp(it) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = AppColors.Charcoal,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                letterSpacing = 8.sp,
            ),
            placeholder = { Text("رمز التحقق") },
            isError = state.errorMessage != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            shape = RoundedCornerShape(Radii.field),
            colors = fieldColors(),
        )
    }

    state.errorMessage?.let { ErrorText(it) }

    Spacer(Modifier.height(4.dp))
    // Resend link: enabled once the countdown reaches zero and nothing is
    // being sent; otherwise it shows the remaining seconds.
    val canResend = state.resendSecondsLeft == 0 && !state.sending
    // While a send is in progress, canResend is false, so the button is disabled and shows a
    // spinner instead of text.
    TextButton(
        onClick = vm::resendOtp,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = canResend,
        colors = ButtonDefaults.textButtonColors(
            contentColor = AppColors.GreenDark,
            disabledContentColor = AppColors.Charcoal.copy(alpha = .55f),
        ),
    ) {
        if (state.sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = AppColors.GreenDark,
                strokeWidth = 2.dp,
            )
        } else {
            // For example, resendSecondsLeft = 0 and not sending shows the resend prompt, while 30
            // passes 30 to the countdown text and keeps the button disabled.
            Text(
                if (canResend) "لم يصلك الرمز؟ أعد الإرسال"
                else S.otpResendIn(state.resendSecondsLeft),
                color = LocalContentColor.current,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // The device-lock card appears only in this step, between the resend link and the confirm
    // button, and only while the state flag is set.
    if (state.alreadyActiveOnOtherDevice) {
        Spacer(Modifier.height(10.dp))
        AlreadyActiveCard()
    }

    Spacer(Modifier.height(20.dp))
    // Confirm is disabled while sending is true, so a verify cannot be started during a send or
    // resend.
    PrimaryButton(
        label = "تأكيد",
        onClick = vm::verifyOtp,
        enabled = !state.sending,
    )

    Spacer(Modifier.height(10.dp))
    // This uses the same goBackToPhone call as the system Back handler for the OTP step, so both
    // ways back behave identically.
    OutlinedButton(
        onClick = vm::goBackToPhone,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(Radii.button),
        border = BorderStroke(1.5.dp, AppColors.GreenDark.copy(alpha = 0.5f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.GreenDark),
    ) {
        Text("رجوع")
    }
}

@Composable
private fun VerifyingStep() {
    // This step has no inputs or buttons of its own; the only action left on screen is the support
    // button below it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = AppColors.GreenDark)
        Spacer(Modifier.height(14.dp))
        Text(
            text = "جارٍ التحقق...",
            color = AppColors.Charcoal.copy(alpha = 0.8f),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
