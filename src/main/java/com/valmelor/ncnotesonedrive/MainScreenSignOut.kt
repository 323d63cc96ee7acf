package com.valmelor.ncnotesonedrive

import androidx.compose.runtime.MutableState
import com.microsoft.identity.client.IAccount

/** Signs out and resets UI state to the signed-out screen. */
internal suspend fun mainScreenSignOut(
    activity: MainActivity,
    account: MutableState<IAccount?>,
    status: MutableState<String>
) {
    // If signOut throws, the exception propagates and the UI state below stays unchanged.
    activity.oneDriveRepository.signOut()
    account.value = null; status.value = "Not signed in"
}
