/*
 * Passes the name unchanged to settings.setName, with no validation.
 */
package ai.openclaw.advocate

suspend fun MainActivity.saveName(name: String) { settings.setName(name) }
