/*
 * An exception that carries a machine-readable code with its message and optional cause.
 */
package com.brineza.desktop.platform

class UpdateFailure(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
