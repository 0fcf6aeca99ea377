/*
 * Login stages (entering a nick, a timed code, denied, success) as a sealed type, so a `when` over
 * it can be exhaustive.
 */
package com.fenterio.desktop

sealed interface LoginStep {
    data class EnterNick(val nick: String = "", val loading: Boolean = false, val error: String? = null) : LoginStep
    data class ShowCode(val nick: String, val code: String, val secondsLeft: Int, val expired: Boolean = false) : LoginStep
    data class Denied(val nick: String) : LoginStep
    data class Success(val nick: String) : LoginStep
}
