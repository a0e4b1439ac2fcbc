/*
 * Input validation error with two message texts; en becomes the exception message.
 */
package com.brineza.desktop.model

class InputProblem(val zh: String, val en: String) : Exception(en)
