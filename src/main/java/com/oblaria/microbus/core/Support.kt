package com.oblaria.microbus.core

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.oblaria.microbus.session.Session

/**
 * One-tap support: open the device mail client to a prefilled message.
 *
 * The body pre-fills two things:
 *  1. Placeholder text asking the user to describe their problem.
 *  2. A compact device + app + session summary.
 *
 * If no mail client is installed, the email address is copied to the
 * clipboard and the user is told, so there's always a fallback path.
 */
object Support {
    private const val EMAIL = "help@bus-support.example"

    fun contact(context: Context, includeSession: Boolean = true) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // SENDTO with a mailto URI limits resolution to mail apps.
            data = Uri.parse("mailto:$EMAIL")
            putExtra(Intent.EXTRA_SUBJECT, "ملاحظة على تطبيق مواصلات")
            putExtra(Intent.EXTRA_TEXT, body(includeSession))
        }
        // A chooser always resolves, so the mail client itself is looked up first.
        if (intent.resolveActivity(context.packageManager) == null) return copyAddress(context)
        // Launch can still fail after resolving, so the same clipboard fallback is used.
        try {
            context.startActivity(Intent.createChooser(intent, "تواصل معنا"))
        } catch (_: ActivityNotFoundException) {
            copyAddress(context)
        }
    }

    private fun copyAddress(context: Context) {
        // Safe cast: if no clipboard service is returned, the copy is skipped but the toast still
        // shows.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("تواصل معنا", EMAIL))
        Toast.makeText(context, "تم نسخ البريد: $EMAIL", Toast.LENGTH_LONG).show()
    }

    private fun body(includeSession: Boolean): String = buildString {
        appendLine("اكتب مشكلتك أو اقتراحك هنا:")
        appendLine()
        // Two blank lines leave room for the user's own text above the technical block.
        appendLine()
        appendLine("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014")
        appendLine("معلومات تقنية (لا تحذفها، تساعدنا في حل المشكلة):")
        appendLine("v1.1.0 (2)")
        appendLine("Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine("${Build.MANUFACTURER} ${Build.MODEL}")
        if (includeSession) {
            // Each null field is skipped, so only known session values add a line.
            with(Session.info) {
                role?.let { appendLine("role: $it") }
                phone?.let { appendLine("phone: $it") }
                busId?.let { appendLine("bus: $it") }
            }
        }
    }
}
