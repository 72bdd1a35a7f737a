/*
 * Renders a full-screen, centred notice from values read from UpdateGate when it is composed: an
 * icon, a headline, an explanation, a version line, and then either a download button or a
 * fallback message. Which of those last two appears depends only on whether policy.downloadUrl is
 * null. The button passes the URL to whichever app can view it. If no app can, a toast shows the
 * same text as the fallback message. The screen holds no state of its own.
 */
package com.oblaria.microbus.ui.gate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaria.microbus.core.S
import com.oblaria.microbus.session.UpdateGate
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.PrimaryButton

/**
 * Blocking screen shown when the installed build is below the minimum
 * supported version reported by [UpdateGate]'s policy. Offers a download
 * button when the policy carries a download URL, otherwise tells the user
 * to contact the administration. Text is Arabic.
 */
@Composable
fun UpdateRequiredScreen() {
    // Captured during composition so the click lambda can later start an activity and show a
    // toast.
    val context = LocalContext.current
    // Read once, so the version line and the button-or-message choice both come from the same
    // policy object.
    val policy = UpdateGate.policy

    AppBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription makes the icon decorative, so accessibility services skip
            // it and rely on the headline.
            Icon(
                imageVector = Icons.Rounded.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = AppColors.GreenDark,
            )
            Text(
                text = "يجب تحديث التطبيق",
                modifier = Modifier.padding(top = 20.dp),
                color = AppColors.GreenDark,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "هذه النسخة لم تعد مدعومة. حمّل النسخة الجديدة للمتابعة.\n\nدفعاتك المحفوظة على الهاتف لن تضيع — سيتم إرسالها تلقائياً عند توفر الإنترنت.",
                modifier = Modifier.padding(top = 12.dp),
                color = AppColors.Charcoal.copy(alpha = 0.85f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Pairs the installed version code with the policy's minimum; the wording and
            // formatting are left to S.
            Text(
                text = S.updateVersionLine(UpdateGate.currentVersionCode, policy.minVersionCode),
                modifier = Modifier.padding(top = 16.dp),
                color = AppColors.Charcoal.copy(alpha = 0.55f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // Copying the URL into a local val lets the compiler treat it as non-null inside the
            // branch and the click lambda.
            val downloadUrl = policy.downloadUrl
            if (downloadUrl != null) {
                PrimaryButton(
                    label = "تحميل النسخة الجديدة",
                    onClick = {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is
                            // not an Activity. Uri.parse does not validate the URL, so a bad link
                            // only fails here, when no app claims it.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (e: ActivityNotFoundException) {
                            // Only ActivityNotFoundException is caught, for example when no app on
                            // the device can handle the URL. The user then gets the same contact
                            // message as the no-URL branch.
                            Toast.makeText(
                                context,
                                "تواصل مع الإدارة للحصول على النسخة الجديدة.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 28.dp),
                )
            } else {
                // Shown instead of the button when the policy carries no download URL.
                Text(
                    text = "تواصل مع الإدارة للحصول على النسخة الجديدة.",
                    modifier = Modifier.padding(top = 28.dp),
                    color = AppColors.UmberLight,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
