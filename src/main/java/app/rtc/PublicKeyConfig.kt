/*
 * Takes a public key string at construction but does not keep it as a property.
 */
package app.rtc

class PublicKeyConfig(
    publicKey: String,
)
