/*
 * Builds three dialog bodies as ColumnScope composables, so each must be placed inside a caller's
 * Column. Each form edits a MutableState owned by the caller and passes the caller's enabled flag
 * to its input. The alias and ask forms also attach a caller-supplied FocusRequester to that
 * input.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brineza.desktop.model.AccountReview
import com.brineza.desktop.protocol.text

@Composable
private fun ColumnScope.AliasFormContent(
    uiText: UiText,
    review: AccountReview,
    focus: FocusRequester,
    alias: MutableState<String>,
    enabled: Boolean,
) {
    // The label has two lines: the account name, then the broker name and key joined by " · ", so
    // the original identity stays visible while the alias is edited.
    WText(uiText.tr("原始账户：", "Original account: ") + review.account.text("name") + "\n" +
        review.account.text("brokerName") + " · " + review.account.text("key"),
        size = 13,
        modifier = Modifier.padding(bottom = 14.dp))
    TextInput(
        label = uiText.tr("显示名称 / 备注", "Display name / note"),
        value = alias.value,
        tag = "account-alias",
        enabled = enabled,
        maxLength = 60,
        focusRequester = focus,
        requestFocus = true,
    ) {
        // Unlike the review form, edits go through aliasFormChanged instead of being assigned to
        // alias directly.
        aliasFormChanged(alias, it)
    }
    WText(uiText.tr(
        "仅修改此账户在本机的显示名称，原始账户名仍会显示。最多 60 字；留空恢复原名。不会修改券商账户、跟单配置或交易权限。",
        "Changes only this account's display name on this computer; the original name stays visible. Up to 60 characters; leave blank to restore the original. Broker accounts, copy settings and trading permissions stay unchanged.",
    ), size = 12, color = "OnSurfaceVariant", modifier = Modifier.padding(top = 12.dp))
}

@Composable
private fun ColumnScope.AskFormContent(
    message: String,
    literal: String?,
    focus: FocusRequester,
    tag: String,
    title: String,
    value: MutableState<String>,
    enabled: Boolean,
) {
    WText(message, size = 14, modifier = Modifier.padding(bottom = 20.dp), lineHeight = 23.sp)
    // Without a literal the box is single-line and capped at 80 characters; with one it may wrap
    // and holds up to 160.
    WTextBox(
        value = value.value,
        onValueChange = {
            // Input longer than the limit is ignored; a literal answer allows more characters.
            if (it.length <= if (literal == null) 80 else 160) value.value = it
        },
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        enabled = enabled,
        semanticTag = tag,
        semanticTitle = title,
        singleLine = literal == null,
    )
}

@Composable
private fun ColumnScope.StartReviewFormContent(
    uiText: UiText,
    message: String,
    typed: MutableState<String>,
    enabled: Boolean,
) {
    // weight(1f) gives the message the column's leftover height, so a long message scrolls inside
    // the Box and the input below stays on screen.
    Box(Modifier.weight(1f).fillMaxWidth().padding(end = 4.dp, bottom = 12.dp)) {
        WText(message, size = 14, lineHeight = 23.sp,
            modifier = Modifier.verticalScroll(rememberScrollState()))
    }
    // Every keystroke is written straight into typed, with no length cap.
    TextInput(uiText.tr("完整组名", "Exact group name"), typed.value,
        tag = "group-confirmation", enabled = enabled) { typed.value = it }
}
