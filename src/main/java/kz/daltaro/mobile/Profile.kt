/*
 * Holds a user's identity, role name, app mode, permissions and owner flag.
 */
package kz.daltaro.mobile

data class Profile(
    val id: String = "",
    val email: String = "",
    val displayName: String = "",
    val roleName: String = "",
    val mode: AppMode = AppMode.WAITER,
    val permissions: List<String> = emptyList(),
    val isOwner: Boolean = false
)
