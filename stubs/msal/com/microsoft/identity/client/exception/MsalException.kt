// Part of the plain stand-in for Microsoft's sign-in library (see PublicClientApplication.kt).
package com.microsoft.identity.client.exception

/**
 * Carries only a message, unlike MSAL's MsalException, which also holds an error code.
 */
open class MsalException(message: String) : Exception(message)
