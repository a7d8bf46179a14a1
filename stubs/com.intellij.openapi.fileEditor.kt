// Stand-in for the host IDE's file editors (com.intellij.openapi.fileEditor).
package com.intellij.openapi.fileEditor

interface FileEditor
