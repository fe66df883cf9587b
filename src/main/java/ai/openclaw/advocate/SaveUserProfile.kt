/*
 * Forwards every profile field, the fee-agreement flag and its timestamp unchanged to
 * settings.saveUserProfile in one call.
 */
package ai.openclaw.advocate

suspend fun MainActivity.saveUserProfile(name: String, phone: String, street: String, city: String, state: String, zip: String, agreedToFee: Boolean, agreementTs: Long) {
    settings.saveUserProfile(name, phone, street, city, state, zip, agreedToFee, agreementTs)
}
