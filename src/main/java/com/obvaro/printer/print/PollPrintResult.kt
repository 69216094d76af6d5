package com.obvaro.printer.print

/** Result of a poll-and-print attempt. */
enum class PollPrintResult {
    PRINTED,

    SKIPPED_ALREADY_COVERED,

    FAILED
}
