/*
 * Passes the name unchanged to settings.setUserFullName, with no validation.
 */
package ai.openclaw.advocate

suspend fun MainActivity.saveUserFullName(name: String) { settings.setUserFullName(name) }
