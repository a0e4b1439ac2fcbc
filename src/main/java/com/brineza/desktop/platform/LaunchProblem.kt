/*
 * A launch failure with Chinese and English text; the English text is also the exception message.
 */
package com.brineza.desktop.platform

class LaunchProblem(
    val zh: String,
    val en: String
) : Exception(en)
