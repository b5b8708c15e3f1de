/*
 * Wraps exactly one NativeUser in its own value type.
 */
package app.dorsavia.android

data class NativeIdentity(
    val user: NativeUser,
)
