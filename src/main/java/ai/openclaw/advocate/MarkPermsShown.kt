/*
 * Saves the perms-shown flag first, then calls startSpear.
 */
package ai.openclaw.advocate

suspend fun MainActivity.markPermsShown() { settings.setPermsShown(); startSpear() }
