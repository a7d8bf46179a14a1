// Stand-in for the host IDE's UI helpers (com.intellij.openapi.ui).
package com.intellij.openapi.ui

interface GenericListComponentUpdater<T>
