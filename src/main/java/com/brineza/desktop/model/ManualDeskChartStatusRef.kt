package com.brineza.desktop.model
