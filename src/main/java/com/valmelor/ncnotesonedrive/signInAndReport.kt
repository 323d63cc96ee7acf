/*
 * Signs in through the OneDrive repository while isLoading is raised, storing the account and its
 * username on success.
 */
package com.valmelor.ncnotesonedrive

import androidx.compose.runtime.MutableState
import com.microsoft.identity.client.IAccount

internal suspend fun signInAndReport(
    activity: MainActivity,
    isLoading: MutableState<Boolean>,
    account: MutableState<IAccount?>,
    status: MutableState<String>
) {
    isLoading.value = true
    try {
        val acc = activity.oneDriveRepository.signIn(activity)
        // A null account means sign-in ended without an exception, so status reports failure and
        // account keeps its old value.
        if (acc != null) {
            account.value = acc
            status.value = "Signed in as ${acc.username}"
        } else {
            status.value = "Sign in failed"
        }
    } catch (e: Exception) {
        status.value = "Error: ${e.message}"
    }
    // Runs after success, null or any caught Exception, so the loading flag is cleared in those
    // cases.
    isLoading.value = false
}
