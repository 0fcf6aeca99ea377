package com.fenterio.desktop

import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlin.jvm.internal.Ref

/**
 * При показе, перемещении и изменении размера окно
 * подгоняется под границы выбранного монитора.
 */
class FitNativeWindowListener(
    private val window: Window,
    private val monitor: Ref.ObjectRef<Rectangle?>,
) : ComponentAdapter() {
    /**
     * The ref itself is passed, not its current Rectangle, so a later monitor change applies on
     * the next event.
     */
    override fun componentShown(e: ComponentEvent) = fitWindowToMonitor(window, monitor)

    override fun componentMoved(e: ComponentEvent) = fitWindowToMonitor(window, monitor)

    override fun componentResized(e: ComponentEvent) = fitWindowToMonitor(window, monitor)
}
