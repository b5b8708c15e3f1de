/*
 * Connection status for one provider; the workspace name defaults to an empty string.
 */
package app.dorsavia.android

data class IntegrationConnection(
    val provider: String,
    val connected: Boolean,
    val workspaceName: String = "",
)
