/*
 * IOException subclass that keeps the HTTP status of a failed server response.
 */
package com.obvaro.printer.api

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
