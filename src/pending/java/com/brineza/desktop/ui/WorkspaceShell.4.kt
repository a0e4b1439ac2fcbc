/*
 * Renders two pieces of the shell chrome, both reading theme values from LocalWpf. One is a small
 * test-tagged badge whose height follows the md3 flag. The other is a full-width rounded banner
 * that tints its background and text by warning or error tone, scrolls long messages and shows a
 * dismiss button only when not persistent.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Height is 32.dp when wpf.md3 is set, otherwise 30.dp; the positional true is passed straight to
 * WBadge.
 */
@Composable
fun ShellBadge(label: String, tone: String) {
    val wpf = LocalWpf.current
    WBadge(
        label,
        tone,
        modifier = Modifier.padding(end = 2.dp).testTag("shell-connection"),
        fontSize = 12,
        true,
        minHeight = if (wpf.md3) 32.dp else 30.dp,
    )
}

@Composable
fun ShellErrorBanner(
    message: String,
    persistent: Boolean,
    text: UiText,
    warning: Boolean = false,
    dismiss: () -> Unit,
) {
    val wpf = LocalWpf.current
    // warning 用 Warning 容器色，区别于 Error。
    val tone = if (warning) "Warning" else "Error"
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(wpf.c("${tone}Container"))
            .padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint is fixed to "OnErrorContainer" for both tones. Top alignment keeps it
        // beside the first line when the message wraps.
        WIcon(
            "alert",
            size = 20.dp,
            tone = "OnErrorContainer",
            modifier = Modifier.padding(end = 12.dp).align(Alignment.Top),
        )
        // weight(1f) gives the message the width left by the icon and button. Past 100.dp of
        // height the text scrolls instead of growing the banner.
        Box(
            modifier = Modifier.weight(1f)
                .heightIn(max = 100.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            WText(
                message,
                13,
                "On${tone}Container",
                modifier = Modifier.testTag("shell-banner"),
                lineHeight = 21.sp,
            )
        }
        // Persistent banners get no button, so dismiss is never called from here for them. The
        // label comes from text.tr with Chinese and English strings.
        if (!persistent) {
            WButton(text.tr("关闭提示", "Dismiss message"), dismiss, modifier = Modifier.padding(start = 4.dp), style = WStyle.Icon, iconName = "close", testTag = "shell-banner-dismiss")
        }
    }
}
