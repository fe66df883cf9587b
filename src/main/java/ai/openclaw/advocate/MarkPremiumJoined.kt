/*
 * Sets the premium-joined flag in settings and changes no other state here.
 */
package ai.openclaw.advocate

suspend fun MainActivity.markPremiumJoined() { settings.setPremiumJoined() }
