// Stand-in for the host IDE's progress (com.intellij.openapi.progress).
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
