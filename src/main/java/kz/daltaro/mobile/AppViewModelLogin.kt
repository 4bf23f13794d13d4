/*
 * Validates the credentials, logs in through the API, then refreshes the view model.
 */
package kz.daltaro.mobile

suspend fun AppViewModel.loginAndRefresh(email: String, password: String) {
    // A failed require throws IllegalArgumentException before any network call; the email is
    // checked untrimmed but sent trimmed.
    require(email.contains('@')) { "Введите корректный email" }
    require(password.isNotBlank()) { "Введите пароль" }
    api.login(email.trim(), password)
    refresh()
}
