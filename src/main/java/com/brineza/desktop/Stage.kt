/*
 * Four stages, License to Failed, shared by Main and the engine startup.
 */
package com.brineza.desktop

internal enum class Stage { License, Starting, Ready, Failed }
