// Stand-in for the host IDE's popup API (com.intellij.openapi.ui.popup): popups, their builders, listeners and steps.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Pair
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.BooleanFunction
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

interface JBPopup

class LightweightWindowEvent(val popup: JBPopup, val isOk: Boolean = false)

interface JBPopupListener {
    fun beforeShown(event: LightweightWindowEvent) {}
    fun onClosed(event: LightweightWindowEvent) {}
}

class ActiveIcon(val regular: Icon?)

class IconButton(val tooltip: String?, val regular: Icon?)

interface MaskProvider

fun interface MouseChecker {
    fun check(event: java.awt.event.MouseEvent): Boolean
}

interface PopupStep<T>

interface ListPopupStep<T> : PopupStep<T> {
    fun getValues(): List<T>
    fun getTextFor(value: T): String
    fun getTitle(): String?
    fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?
}

interface IPopupChooserBuilder<T>

/** The builder of a chooser popup over a list, table or tree; its settings go into the popup the host draws. */
open class PopupChooserBuilder<T>(private val chooser: JComponent) : IPopupChooserBuilder<T> {
    private var visibleRowCount = 15
    private var itemsNamer: Function<in T, String>? = null
    private var autoselectOnMouseMove = true
    private var autoPackHeightOnFiltering = true

    /**
     * Each setter here that has no field behind it ignores its argument and returns the builder,
     * where the platform's builder records every setting for the popup it builds.
     */
    open fun setTitle(title: String): PopupChooserBuilder<T> = this
    /**
     * The callback is dropped, so choosing an item never reaches it, unlike the platform, which
     * calls it with the chosen value.
     */
    open fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> = this
    open fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>): IPopupChooserBuilder<T> = this
    open fun setItemChoosenCallback(runnable: Runnable): PopupChooserBuilder<T> = this
    open fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T> = this
    open fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> = this
    open fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> = this
    open fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> = this
    open fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> = this
    open fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> = this
    open fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> = this
    open fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> = this
    open fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> = this
    open fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> = this
    open fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> = this
    open fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> = this
    open fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> = this
    open fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> = this
    open fun setSettingButton(button: Component?): PopupChooserBuilder<T> = this
    open fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> = this
    open fun setFilteringEnabled(namer: Function<Any, String>?): PopupChooserBuilder<T> = this
    open fun setNamerForFiltering(namer: Function<in T, String>?): PopupChooserBuilder<T> = this.also { itemsNamer = namer }
    open fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T> = this
    open fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> = this
    open fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> = this
    open fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> = this
    open fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> = this
    open fun setFont(f: Font?): IPopupChooserBuilder<T> = this
    open fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> = this
    /**
     * Always returns a fresh AbstractPopup with none of the settings above applied; the platform
     * builds the popup from the chooser and those settings.
     */
    open fun createPopup(): JBPopup = AbstractPopup()
    open fun getBackgroundUpdater(): GenericListComponentUpdater<T>? = null
    open fun withHintUpdateSupply(): IPopupChooserBuilder<T> = this
    open fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> = this
    open fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> = this
    open fun setAdText(ad: String?): PopupChooserBuilder<T> = this
    open fun setAccessibleName(title: String?): IPopupChooserBuilder<T> = this
    open fun getVisibleRowCount(): Int = visibleRowCount
    open fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> = this.also { it.visibleRowCount = visibleRowCount }
    open fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> = this
    open fun setFocusOwners(focusOwners: Array<Component>): PopupChooserBuilder<T> = this
    open fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> = this
    open fun getItemsNamer(): Function<in T, String>? = itemsNamer
    open fun getScrollPane(): JScrollPane = JScrollPane(chooser)
    open fun getChooserComponent(): JComponent = chooser
    open fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T> = this
    open fun setAlpha(alpha: Float): PopupChooserBuilder<T> = this
    open fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> = this
    open fun getPreferableFocusComponent(): JComponent = chooser
    open fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) {
        contentPane?.add(component)
    }
    open fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> = this.also { autoselectOnMouseMove = doAutoSelect }
    open fun isAutoselectOnMouseMove(): Boolean = autoselectOnMouseMove
    open fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> = this
    open fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T> = this
    open fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> =
        this.also { it.autoPackHeightOnFiltering = autoPackHeightOnFiltering }
    open fun isAutoPackHeightOnFiltering(): Boolean = autoPackHeightOnFiltering
}

/** The builder of a popup around a component; the stand-in's own builder keeps nothing of what it is told. */
interface ComponentPopupBuilder {
    /**
     * These defaults mean an implementer has to supply only createPopup; in the platform each of
     * these methods is abstract, and its builder applies the setting to the popup it makes.
     */
    fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): ComponentPopupBuilder = this
    fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = this
    fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): ComponentPopupBuilder = this
    fun setCancelCallback(shouldProceed: Computable<Boolean>): ComponentPopupBuilder = this
    fun setCancelKeyEnabled(enabled: Boolean): ComponentPopupBuilder = this
    fun setResizable(forceResizable: Boolean): ComponentPopupBuilder = this
    fun setTitle(title: String?): ComponentPopupBuilder = this
    fun setAdText(text: String?): ComponentPopupBuilder = this
    fun setSettingButtons(button: Component): ComponentPopupBuilder = this
    fun setModalContext(modal: Boolean): ComponentPopupBuilder = this
    fun setMovable(forceMovable: Boolean): ComponentPopupBuilder = this
    fun setFocusable(focusable: Boolean): ComponentPopupBuilder = this
    fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = this
    fun setCouldPin(callback: Processor<in JBPopup>?): ComponentPopupBuilder = this
    fun setMinSize(minSize: Dimension?): ComponentPopupBuilder = this
    fun setDimensionServiceKey(project: Project?, key: String?, useForXYLocation: Boolean): ComponentPopupBuilder = this
    fun setKeyEventHandler(handler: BooleanFunction<in KeyEvent>): ComponentPopupBuilder = this
    fun setCommandButton(commandButton: ActiveComponent): ComponentPopupBuilder = this
    fun setKeyboardActions(keyboardActions: List<Pair<ActionListener, KeyStroke>>): ComponentPopupBuilder = this
    fun addListener(listener: JBPopupListener): ComponentPopupBuilder = this
    fun setOkHandler(okHandler: Runnable?): ComponentPopupBuilder = this
    fun createPopup(): JBPopup
    fun setLocateByContent(byContent: Boolean): ComponentPopupBuilder = this
    fun setAdvertiser(advertiser: JComponent?): ComponentPopupBuilder = this
    fun setShowBorder(show: Boolean): ComponentPopupBuilder = this
    fun setFocusOwners(focusOwners: Array<out Component>): ComponentPopupBuilder = this
    fun addUserData(`object`: Any?): ComponentPopupBuilder = this
    fun setMayBeParent(mayBeParent: Boolean): ComponentPopupBuilder = this
    fun setBelongsToGlobalPopupStack(isInStack: Boolean): ComponentPopupBuilder = this
    fun setAlpha(alpha: Float): ComponentPopupBuilder = this
    fun setProject(project: Project?): ComponentPopupBuilder = this
    fun setNormalWindowLevel(b: Boolean): ComponentPopupBuilder = this
    fun setRequestFocusCondition(project: Project, condition: Condition<in Project>): ComponentPopupBuilder = this
    fun setShowShadow(show: Boolean): ComponentPopupBuilder = this
    fun setMaskProvider(maskProvider: MaskProvider?): ComponentPopupBuilder = this
    fun setCancelOnMouseOutCallback(shouldCancel: MouseChecker): ComponentPopupBuilder = this
    fun setTitleIcon(icon: ActiveIcon): ComponentPopupBuilder = this
    fun setCancelButton(cancelButton: IconButton): ComponentPopupBuilder = this
    fun setLocateWithinScreenBounds(within: Boolean): ComponentPopupBuilder = this
}
