package ai.telvarel.mobile

/** Client environment type. */
enum class ClientType {
    /**
     * Native and Flutter are the only two environments defined here.
     */
    Native,
    Flutter,
}
