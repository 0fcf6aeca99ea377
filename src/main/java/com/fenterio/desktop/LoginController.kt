/*
 * Runs the login dialog as a state machine published through step. submit checks the nick and
 * calls request, which gets a code from Net.startLink and then polls Net.linkStatus every two
 * seconds until the code is confirmed, denied or expired. Each new request cancels the previous
 * poll job, and back cancels it before returning to nick entry.
 */
package com.fenterio.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Диалог входа игрового аккаунта. Шаги: ник → код → подтверждение → готово. */
class LoginController(private val scope: CoroutineScope) {
    private val _step = MutableStateFlow<LoginStep>(LoginStep.EnterNick())
    val step: StateFlow<LoginStep> = _step.asStateFlow()
    /** The current code's polling; a new code or going back cancels it. */
    private var poll: Job? = null

    fun onNick(value: String) {
        (_step.value as? LoginStep.EnterNick)?.let {
            // Edits are applied only while entering the nick. Control characters are dropped, and
            // at most 16 characters are kept.
            _step.value = it.copy(nick = value.filter { c -> !c.isISOControl() && c != '\n' && c != '\t' }.take(16), error = null)
        }
    }

    fun submit() {
        val cur = _step.value as? LoginStep.EnterNick ?: return
        val nick = cur.nick.trim()
        // A trimmed nick like "ab" stays on this step with an error, and no request is sent.
        if (nick.length < 3) { _step.value = cur.copy(error = tr("Ник слишком короткий")); return }
        _step.value = cur.copy(loading = true, error = null)
        request(nick)
    }

    fun newCode() { request(when (val s = _step.value) {
        is LoginStep.ShowCode -> s.nick
        is LoginStep.EnterNick -> s.nick
        is LoginStep.Success -> s.nick
        is LoginStep.Denied -> s.nick
    }) }

    fun back() {
        poll?.cancel()
        // The nick is kept only from ShowCode or Denied. From any other step it resets to empty.
        val nick = (_step.value as? LoginStep.ShowCode)?.nick
            ?: (_step.value as? LoginStep.Denied)?.nick ?: ""
        _step.value = LoginStep.EnterNick(nick)
    }

    /**
     * The launched job is stored in poll, and any earlier poll is cancelled first.
     */
    private fun request(nick: String) = scope.launch {
        val start = Net.startLink(nick)
        if (start == null) {
            _step.value = LoginStep.EnterNick(nick, error = tr("Сервер недоступен"))
            return@launch
        }
        val (code, expiresAt) = start
        // The full code lifetime shows until the first loop pass replaces it with time derived
        // from expiresAt.
        _step.value = LoginStep.ShowCode(nick, code, MeowConfig.CODE_TTL_SECONDS)
        while (true) {
            // Integer division rounds down, so 2999 ms left becomes 2. At zero the code ends as
            // expired without asking the server.
            val left = ((expiresAt - System.currentTimeMillis()) / 1000).toInt()
            if (left <= 0) { _step.value = LoginStep.ShowCode(nick, code, 0, expired = true); return@launch }
            val status = Net.linkStatus(code)
            // A null or unknown status just keeps polling.
            if (status != null) when (status.first) {
                "confirmed" -> {
                    Net.setToken(status.third)
                    // The server's name is used, falling back to the typed nick when it is empty.
                    _step.value = LoginStep.Success(status.second.ifEmpty { nick })
                    return@launch
                }
                "denied" -> { _step.value = LoginStep.Denied(nick); return@launch }
                "expired" -> { _step.value = LoginStep.ShowCode(nick, code, 0, expired = true); return@launch }
            }
            (_step.value as? LoginStep.ShowCode)?.let { _step.value = it.copy(secondsLeft = left) }
            delay(2000)
        }
    }.also { poll?.cancel(); poll = it }
}
