package com.fenterio.desktop

import java.awt.Rectangle
import java.awt.Toolkit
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

/** Keeps [window] inside the usable area of the monitor it is on; [monitor] holds that area. */
fun fitWindowToMonitor(window: Window, monitor: Ref.ObjectRef<Rectangle?>) {
    val gc = window.graphicsConfiguration ?: return
    val b = gc.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
    val area = Rectangle(b.x + insets.left, b.y + insets.top,
        b.width - insets.left - insets.right, b.height - insets.top - insets.bottom)
    monitor.element = area
    val w = minOf(window.width, area.width)
    val h = minOf(window.height, area.height)
    val x = window.x.coerceIn(area.x, area.x + area.width - w)
    val y = window.y.coerceIn(area.y, area.y + area.height - h)
    if (w != window.width || h != window.height || x != window.x || y != window.y) window.setBounds(x, y, w, h)
}
