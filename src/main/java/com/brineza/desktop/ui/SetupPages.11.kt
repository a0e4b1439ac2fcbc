package com.brineza.desktop.ui
