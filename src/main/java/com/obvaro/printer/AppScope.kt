/*
 * Provides a process-wide IO coroutine scope that reports uncaught failures to the Bus log.
 */
package com.obvaro.printer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 程序存活期間的背景協程範圍；未捕捉的錯誤寫入日誌。 */
object AppScope {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, e -> Bus.log("Print error: ${e.message ?: e.javaClass.simpleName}") }
    )
}
