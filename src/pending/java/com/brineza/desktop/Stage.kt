/*
 * Four stages, License to Failed, usable only within this file.
 */
package com.brineza.desktop

private enum class Stage { License, Starting, Ready, Failed }
