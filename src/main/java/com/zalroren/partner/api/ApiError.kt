/*
 * An exception carrying a message plus a numeric status, zero by default.
 */
package com.zalroren.partner.api

class ApiError(message: String, val status: Int = 0) : Exception(message)
