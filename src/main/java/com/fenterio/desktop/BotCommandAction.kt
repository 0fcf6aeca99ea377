/*
 * Passes the second element of action to botCommand when invoked.
 */
package com.fenterio.desktop

class BotCommandAction(private val botCommand: (String) -> Unit, private val action: List<String>) :
    Function0<Unit> {
    override fun invoke() {
        botCommand(action[1])
    }
}
