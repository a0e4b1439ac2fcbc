package com.brineza.desktop.ui

/** Widget styles. */
enum class WStyle { Default, Filled, Accent, Tonal, Danger, Text, Icon, Chip, Navigation }
