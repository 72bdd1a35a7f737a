/*
 * Dumps the device log to a timestamped text file in the app cache and offers it through a share
 * chooser as a read-granted content URI. writeLogcatDump must finish the file before FileProvider
 * maps it to a URI, and any failure on the way ends in a long toast rather than a crash.
 */
package com.oblaria.microbus.diag

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a logcat dump of this device to a file and shares it through the
 * system chooser.
 */
object LogExporter {
    fun exportAndShare(context: Context) {
        try {
            val file = writeLogcatDump(context)
            // The authority is the package name plus .fileprovider and must match a declared
            // provider; otherwise this throws into the catch below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(
                Intent.createChooser(send, "\u062a\u0635\u062f\u064a\u0631 \u0633\u062c\u0644 \u0627\u0644\u0623\u062e\u0637\u0627\u0621")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (t: Throwable) {
            // The message may be null, which then shows as the text null.
            Toast.makeText(
                context,
                "\u0644\u0645 \u0646\u062a\u0645\u0643\u0646 \u0645\u0646 \u062a\u0635\u062f\u064a\u0631 \u0627\u0644\u0633\u062c\u0644: ${t.message}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /** Whole-log snapshot to a file under cacheDir/logs, served through FileProvider. `-d` dumps and exits; `-v time` adds wall-clock stamps. */
    private fun writeLogcatDump(context: Context): File {
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        // Second resolution, so two exports in one second share a name and the later overwrites
        // the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "microbus-log-$stamp.txt")
        val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time"))
        file.outputStream().use { out ->
            out.write(
                buildString {
                    appendLine("# microbus log dump")
                    appendLine("time: ${Date()}")
                    appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("android: ${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})")
                    appendLine("app: ${context.packageName}")
                    appendLine("--- logcat ---")
                }.toByteArray(),
            )
            // Runs after the header, and returns once the dump ends.
            proc.inputStream.copyTo(out)
        }
        proc.waitFor()
        return file
    }

}
