package com.jetbrains.rdserver.ui.popup.settings

/** When a menu item's nested menu is shown. */
enum class BeChildPopupBehavior {
  ShowOnButtonClick
}
