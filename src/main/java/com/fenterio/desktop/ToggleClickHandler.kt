package com.fenterio.desktop

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** По клику мыши вызывает [toggle]. */
private class ToggleClickHandler<T : Event>(private val toggle: () -> Unit) : EventHandler<MouseEvent> {
    /**
     * Every mouse event delivered here toggles; its kind and position are ignored.
     */
    override fun handle(e: MouseEvent) = toggle()
}
