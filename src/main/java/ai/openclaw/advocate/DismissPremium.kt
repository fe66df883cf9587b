/*
 * Stores the current time in epoch milliseconds as the premium-dismissed timestamp in settings.
 */
package ai.openclaw.advocate

suspend fun MainActivity.dismissPremium() { settings.setPremiumDismissedAt(System.currentTimeMillis()) }
