/*
 * Stands in as the native peer of the dialog holding a luxified component, so AWT creates no OS
 * window for it. Almost every window operation is a no-op. Only the layout brackets act, raising
 * and lowering LuxComponentPeer's isInLayout around the window's layout.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rdserver.lux.adaptor.LuxComponentAdapter
import java.awt.Dialog
import java.awt.Insets
import java.awt.Window
import java.awt.peer.DialogPeer

/** The peer of a luxified component's dialog: no frame, no insets, no native window; painting waits for layout. */
class LuxDialogPeer(adapter: LuxComponentAdapter) : LuxComponentPeer(adapter), DialogPeer {
  /**
   * With zero insets, the content pane covers the dialog's whole bounds.
   */
  override fun getInsets(): Insets = Insets(0, 0, 0, 0)

  override fun beginValidate() {}

  override fun endValidate() {}

  override fun beginLayout() {
    isInLayout = true
  }

  override fun endLayout() {
    isInLayout = false
  }

  override fun toFront() {}

  override fun toBack() {}

  override fun updateAlwaysOnTopState() {}

  override fun updateFocusableWindowState() {}

  override fun setModalBlocked(blocker: Dialog?, blocked: Boolean) {}

  override fun updateMinimumSize() {}

  override fun updateIconImages() {}

  override fun setOpacity(opacity: Float) {}

  override fun setOpaque(isOpaque: Boolean) {}

  override fun updateWindow() {}

  override fun repositionSecurityWarning() {}

  override fun setTitle(title: String?) {}

  override fun setResizable(resizeable: Boolean) {}

  override fun blockWindows(windows: List<Window>?) {}
}
