/*
 * Shared Compose pieces for the app's screens: money and plain-number text, a white bordered card,
 * a thin divider, a primary action button, a Bluetooth-off banner and an error card. The banner
 * and the error card use the same layout: a tinted rounded background with a border, an
 * icon-and-text row, then action buttons. The banner reuses PrimaryButton for its action. Colours,
 * radii and sizes come from AppColors, Radii and Sizes, so changing those values restyles every
 * component here. None of these functions keeps state; each renders from its parameters and calls
 * back through the lambdas passed in.
 */
package com.oblaria.microbus.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BluetoothDisabled
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaria.microbus.core.formatSypNumber

/**
 * SYP amount + "ل.س" currency suffix, with an optional prefix.
 */
@Composable
fun MoneyText(
    amount: Int,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Bold,
    currencyColor: Color = color,
    currencyFontSize: TextUnit = fontSize * 0.6f,
    decoration: TextDecoration? = null,
    prefix: String = "",
) {
    // The string is built in up to three runs. The prefix has no span style of its own, so it
    // takes Text's colour, fontSize and weight. Next comes the amount, then the suffix at
    // currencyFontSize in currencyColor. With fontSize 20.sp, the default suffix size works out to
    // 20 × 0.6 = 12.sp.
    val text = buildAnnotatedString {
        // An empty prefix appends nothing, so no stray space comes before the amount.
        if (prefix.isNotEmpty()) append(prefix)
        withStyle(
            SpanStyle(
                fontSize = fontSize,
                fontWeight = weight,
                fontFamily = FontFamily.SansSerif,
            ),
        ) {
            // The amount is formatted by formatSypNumber rather than toString, unlike NumberText.
            append(formatSypNumber(amount))
        }
        withStyle(
            SpanStyle(
                fontSize = currencyFontSize,
                fontWeight = FontWeight.Bold,
                color = currencyColor,
            ),
        ) {
            // The leading space separates the suffix from the digits, and the suffix stays bold
            // whatever weight is passed.
            append(" ل.س")
        }
    }
    // maxLines = 1 keeps the amount and its suffix on one line. The color given here applies to
    // the runs that set no colour themselves, which are the prefix and the amount.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        textDecoration = decoration,
        maxLines = 1,
    )
}

/** A plain number in western digits (never Arabic-Indic). */
@Composable
fun NumberText(
    amount: Int,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Bold,
) {
    // Int.toString gives western digits regardless of locale, with a leading minus for negative
    // values. SansSerif matches the amount run in MoneyText.
    Text(
        text = amount.toString(),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = FontFamily.SansSerif,
        maxLines = 1,
    )
}

/**
 * The caller's modifier comes first in the chain, and fillMaxWidth is added after it. The card's
 * children are laid out in a Column, with ColumnScope available to them.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background so the white fill follows the rounded corners. The border is
    // drawn with the same shape so its outline lines up with the clip.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.card))
            .background(Color.White)
            .border(1.dp, AppColors.Border, RoundedCornerShape(Radii.card)),
        content = content,
    )
}

/**
 * padding comes before height and background, so the 1dp line is inset 16dp on each side and only
 * the inner span is tinted, at 10% alpha.
 */
@Composable
fun AppDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(1.dp)
            .background(AppColors.Charcoal.copy(alpha = 0.10f)),
    )
}

/**
 * Setting loading also disables the button, so taps while loading never reach onClick.
 */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = Sizes.button,
    color: Color = AppColors.GreenDark,
    icon: ImageVector? = null,
    fontSize: TextUnit = 18.sp,
) {
    // The corner radius follows the height: any height of at least Sizes.buttonBig gets
    // Radii.buttonBig, and smaller heights get Radii.button.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(if (height >= Sizes.buttonBig) Radii.buttonBig else Radii.button),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = Color.White,
            disabledContainerColor = color.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.7f),
        ),
    ) {
        // While loading, the label and icon are replaced by a 24dp spinner, and the button keeps
        // its fixed height.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.5.dp,
            )
        } else {
            // The icon grows from 22dp to 30dp under the same Sizes.buttonBig height rule used for
            // the corner radius.
            if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(if (height >= Sizes.buttonBig) 30.dp else 22.dp),
                    tint = LocalContentColor.current,
                )
                // The gap is added only when an icon is present, so a text-only button stays
                // centred.
                Spacer(Modifier.width(12.dp))
            }
            // LocalContentColor.current resolves to the button's content colour: white when
            // enabled, 70% white when disabled.
            Text(
                text = label,
                color = LocalContentColor.current,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * critical switches the banner to umber styling, with a larger icon and text and a Sizes.buttonBig
 * action button. Otherwise the banner uses gold and green.
 */
@Composable
fun BluetoothOffBanner(onOpenSettings: () -> Unit, critical: Boolean = false) {
    val tint = if (critical) AppColors.UmberLight else AppColors.GoldDark
    // The bottom padding comes before background, so the 12dp gap lies outside the tint. The final
    // 14dp padding comes after border, so it insets the content inside the frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(
                if (critical) AppColors.UmberLight.copy(alpha = 0.10f) else AppColors.GoldLight,
                RoundedCornerShape(Radii.field),
            )
            .border(1.5.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(Radii.field))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Rounded.BluetoothDisabled,
                contentDescription = null,
                modifier = Modifier.size(if (critical) 30.dp else 24.dp),
                tint = tint,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the message take the width left over after the icon and wrap there,
            // while the icon keeps its size.
            Text(
                text = if (critical) "البلوتوث مغلق — الركاب لا يستطيعون الدفع"
                else "البلوتوث مغلق — افتحه للمتابعة",
                modifier = Modifier.weight(1f),
                fontSize = if (critical) 18.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                color = if (critical) AppColors.UmberLight else AppColors.Charcoal,
            )
        }
        Spacer(Modifier.height(12.dp))
        // In the critical case the height is Sizes.buttonBig, so PrimaryButton also uses
        // Radii.buttonBig for its corners.
        PrimaryButton(
            label = "فتح البلوتوث",
            onClick = onOpenSettings,
            height = if (critical) Sizes.buttonBig else 52.dp,
            color = if (critical) AppColors.UmberLight else AppColors.GreenDark,
            icon = null,
            fontSize = 17.sp,
        )
    }
}

/** Error card with retry + settings actions. */
@Composable
fun ErrorCard(message: String, onRetry: () -> Unit, onSettings: () -> Unit) {
    // This follows the banner's layering, with a lighter 8% umber fill, a 30% border and 16dp of
    // inner padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(AppColors.UmberLight.copy(alpha = 0.08f), RoundedCornerShape(Radii.field))
            .border(1.dp, AppColors.UmberLight.copy(alpha = 0.30f), RoundedCornerShape(Radii.field))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = AppColors.UmberLight, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                message,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = AppColors.UmberLight,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Each button has weight 1f, so the two split the width left after the 10dp spacer
        // equally.
        Row {
            // onRetry and onSettings are passed straight through, and neither button has a loading
            // or disabled state.
            Button(
                onClick = onRetry,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(Radii.button),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.GreenDark, contentColor = Color.White),
            ) { Text("إعادة المحاولة", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(10.dp))
            OutlinedButton(
                onClick = onSettings,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(Radii.button),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.GreenDark),
            ) { Text("إعدادات النظام", fontWeight = FontWeight.Bold) }
        }
    }
}
