/*
 * Result of starting an integration connection: an optional bridge URL plus a simulation flag.
 */
package app.dorsavia.android

data class IntegrationConnectSession(
    val bridgeUrl: String?,
    val simulationMode: Boolean,
)
