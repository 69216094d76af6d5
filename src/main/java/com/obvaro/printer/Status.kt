/*
 * Lists the three states the shared printer status can take.
 */
package com.obvaro.printer

enum class Status { PRINTING, CONNECTING, DISCONNECTED }
