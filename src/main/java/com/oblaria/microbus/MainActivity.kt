package com.oblaria.microbus

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.oblaria.microbus.core.S
import com.oblaria.microbus.net.ConnectivityWatcher
import com.oblaria.microbus.net.EventStream
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.session.UpdateGate
import com.oblaria.microbus.ui.auth.LoginScreen
import com.oblaria.microbus.ui.driver.DriverScreen
import com.oblaria.microbus.ui.gate.RequirementsGate
import com.oblaria.microbus.ui.gate.UpdateRequiredScreen
import com.oblaria.microbus.ui.passenger.PassengerScreen
import com.oblaria.microbus.ui.settings.SettingsScreen
import com.oblaria.microbus.ui.theme.MicrobusTheme
import com.oblaria.microbus.ui.trip.TripDetailScreen
import com.oblaria.microbus.ui.trip.TripHistoryScreen
import com.oblaria.microbus.ui.wallet.PaymentHistoryScreen
import com.oblaria.microbus.ui.wallet.TopupHistoryScreen
import com.oblaria.microbus.ui.withdraw.WithdrawHistoryScreen
import com.oblaria.microbus.ui.withdraw.WithdrawScreen

/**
 * The launcher activity: binds the stores and starts the background parts once, then shows the
 * update gate or the app's navigation graph.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.bind(applicationContext)
        AuthRepository.bind(applicationContext)
        UpdateGate.bind(applicationContext)
        ConnectivityWatcher.bind(applicationContext)
        SyncEngine.start(applicationContext)
        // After a login AppNav starts the stream; a stored session starts it here.
        if (Session.info.isAuthenticated) EventStream.start()
        setContent {
            MicrobusTheme {
                if (UpdateGate.mustUpdate) UpdateRequiredScreen() else AppNav()
            }
        }
    }
}

/** Route builders for the destinations AppNav declares with arguments. */
object Routes {
    fun tripDetail(tripId: Long): String = "trips/$tripId"
}

/**
 * Root Compose graph. The start destination comes from the persisted
 * [Session]: an authenticated driver/passenger lands directly on their
 * screen, anyone else on login.
 *
 * `RequirementsGate` is applied ONLY on driver/passenger root screens,
 * NOT the login screen.
 */
@Composable
fun AppNav() {
    val nav = rememberNavController()
    val context = LocalContext.current

    fun goAfterLogin(role: AppRole) {
        // Start the event stream now that a session exists.
        EventStream.start()
        // A previous account's unsynced rows were kept instead of wiped: tell the user.
        AuthRepository.consumeBlockedWipe()?.let { Toast.makeText(context, S.signOutUnsyncedTitle, Toast.LENGTH_LONG).show() }
        nav.navigate(if (role == AppRole.Driver) "driver" else "passenger") {
            // Removing login from the stack means back from the dashboard exits the app instead of
            // returning to the login form.
            popUpTo("login") { inclusive = true }
            // launchSingleTop stops a repeated callback from stacking a second copy of the same
            // dashboard.
            launchSingleTop = true
        }
    }

    fun goToLoginAfterSignOut() {
        // Stopped first so no further events, including another SessionRevoked, arrive while the
        // stack is being cleared.
        EventStream.stop()
        // Clear the whole back stack before showing login, so "back" from
        // login cannot return to a stale dashboard route.
        nav.navigate("login") {
            // Popping to graph id 0 with inclusive removes every entry, including the start
            // destination, so login becomes the only entry.
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }

    // The start route is computed on each recomposition, but NavHost only applies its start
    // destination when the graph is first built.
    val start = when {
        !Session.info.isAuthenticated -> "login"
        Session.info.role == AppRole.Driver -> "driver"
        else -> "passenger"
    }

    // SessionRevoked is routed back to login here, at the app root, because
    // the stream outlives either dashboard.
    LaunchedEffect(Unit) {
        // The collector lives as long as AppNav stays composed, so revocation is handled whichever
        // route is showing.
        EventStream.events.collect { ev ->
            if (ev is EventStream.Event.SessionRevoked) goToLoginAfterSignOut()
        }
    }

    NavHost(navController = nav, startDestination = start) {
        composable("login") {
            LoginScreen(onLoggedIn = ::goAfterLogin)
        }
        composable("driver") {
            RequirementsGate {
                DriverScreen(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpenWithdrawals = { nav.navigate("withdraw") }
                )
            }
        }
        composable("withdraw") {
            WithdrawScreen(onBack = { nav.popBackStack() })
        }
        composable("withdraw/history") {
            WithdrawHistoryScreen(onBack = { nav.popBackStack() })
        }
        composable("trips") {
            TripHistoryScreen(
                onBack = { nav.popBackStack() },
                onOpenTrip = { tripId -> nav.navigate(Routes.tripDetail(tripId)) }
            )
        }
        // The route template must match what Routes.tripDetail builds; tripId is parsed as a Long,
        // so a non-numeric segment will not match this destination.
        composable(
            "trips/{tripId}",
            arguments = listOf(navArgument("tripId") { type = NavType.LongType })
        ) { entry ->
            val tripId = entry.arguments?.getLong("tripId") ?: return@composable
            TripDetailScreen(tripId = tripId, onBack = { nav.popBackStack() })
        }
        composable("passenger") {
            RequirementsGate {
                PassengerScreen(onOpenSettings = { nav.navigate("settings") })
            }
        }
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onSignedOut = ::goToLoginAfterSignOut,
                onOpenWithdraw = { nav.navigate("withdraw") },
                onOpenWithdrawHistory = { nav.navigate("withdraw/history") },
                onOpenHistory = { nav.navigate("trips") },
                onOpenPaymentHistory = { nav.navigate("wallet/payments") },
                onOpenTopupHistory = { nav.navigate("wallet/topups") },
            )
        }
        composable("wallet/payments") {
            PaymentHistoryScreen(onBack = { nav.popBackStack() })
        }
        composable("wallet/topups") {
            TopupHistoryScreen(onBack = { nav.popBackStack() })
        }
    }
}
