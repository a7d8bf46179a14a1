// Stand-in for the host IDE's threading annotations (com.intellij.util.concurrency.annotations).
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
