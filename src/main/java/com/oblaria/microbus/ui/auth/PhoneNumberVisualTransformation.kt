package com.oblaria.microbus.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * ترتيب رقم الهاتف بصيغة 09XX XXX XXX عند الإظهار فقط بلا تغيير للقيمة المخزّنة:
 * القيمة = أرقام متواصلة، والمسافات تُضاف في العرض مع OffsetMapping مطابق.
 */
object PhoneNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = buildString {
            raw.forEachIndexed { i, c ->
                if (i == 4 || i == 7) append(' ') // تقسيم 4+3+3
                append(c)
            }
        }
        return TransformedText(
            AnnotatedString(out),
            object : OffsetMapping {
                // Original offset 5 maps to 6, and offset 8 maps to 10, because each offset past a
                // space shifts by the spaces before it.
                override fun originalToTransformed(offset: Int): Int =
                    offset + (if (offset > 4) 1 else 0) + (if (offset > 7) 1 else 0)
                // Transformed offset 10 maps back to 8. The result is clamped to the raw length,
                // so a cursor placed after the end stays valid.
                override fun transformedToOriginal(offset: Int): Int =
                    (offset - (if (offset > 4) 1 else 0) - (if (offset > 8) 1 else 0))
                        .coerceIn(0, raw.length)
            },
        )
    }
}
