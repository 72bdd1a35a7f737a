package com.oblaria.microbus.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Barra superior unificada para toda la app.
 *
 * Fondo [AppColors.GreenDark], título blanco en negrita, ícono de volver
 * blanco opcional y slot de acciones opcional.
 *
 * @param title  Texto del título.
 * @param onBack Lambda de navegación "atrás". Si es null no se muestra el ícono.
 * @param actions Composable de acciones a la derecha. Por defecto vacío.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The back icon is tinted white both here and in navigationIconContentColor, so changing only
    // one of them leaves it white.
    TopAppBar(
        title = {
            Text(
                text       = title,
                color      = Color.White,
                fontSize   = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        navigationIcon = {
            if (onBack != null) {
                // The icon is only composed when onBack is not null, so screens without back
                // navigation get an empty navigation slot.
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector        = Icons.Filled.ArrowBack,
                        contentDescription = "Volver",
                        tint               = Color.White,
                    )
                }
            }
        },
        actions = actions,
        colors  = TopAppBarDefaults.topAppBarColors(
            containerColor            = AppColors.GreenDark,
            navigationIconContentColor = Color.White,
            titleContentColor          = Color.White,
            actionIconContentColor     = Color.White,
        ),
    )
}
