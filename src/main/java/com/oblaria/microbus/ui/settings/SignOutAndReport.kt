package com.oblaria.microbus.ui.settings

import androidx.compose.runtime.MutableState
import com.oblaria.microbus.repo.AuthRepository

/**
 * Signs out and reports the outcome. When sign-out is blocked, the in-flight flag is
 * reset and the number of unsynced items is stored.
 */
suspend fun signOutAndReport(
    onSignedOut: () -> Unit,
    signingOut: MutableState<Boolean>,
    unsyncedBlock: MutableState<Int?>,
) {
    // Only Done and Blocked are handled, so the when covers every SignOutResult without an else
    // branch.
    when (val result = AuthRepository.signOut()) {
        AuthRepository.SignOutResult.Done -> onSignedOut()
        is AuthRepository.SignOutResult.Blocked -> {
            // Clearing the flag lets the user retry once the block is shown.
            signingOut.value = false
            unsyncedBlock.value = result.unsyncedCount
        }
    }
}
