/*
 * Renders the follower grid of a copy-group editor: a fixed 44dp header row above a vertically
 * scrolling list with one 58dp row per follower in the draft. Every cell edit goes through a
 * per-row callback that builds a new GroupDraft and hands it to change, so the table holds no
 * state of its own beyond the composition. When advanced is false the copy mode, contract mapping
 * and order limit columns are left out of both the header and the rows. Header cells and row cells
 * use the same widths, so the two must be changed together.
 */
package com.brineza.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brineza.desktop.model.GroupDraft

// Draws the follower table: a header row and one editable row per follower, with its controls.
@Composable
private fun ColumnScope.FollowerTable(
    wpf: WpfTheme,
    scroll: ScrollState,
    text: UiText,
    advanced: Boolean,
    draft: GroupDraft,
    change: (GroupDraft) -> Unit,
    enabled: Boolean,
    accountChoices: List<Choice>,
    orderLimitEnabledFor: (String) -> Boolean
) {
    // When the list is taller than its viewport, the header and the body both get right padding
    // equal to the scrollbar width. The overlay scrollbar then covers no cells, and the header
    // columns stay lined up with the body columns.
    val contentRightPadding = if (scroll.maxValue > 0) scrollBarWidth else 0.dp
    Box(
        Modifier.fillMaxSize().background(wpf.c("SurfaceLowest"))
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().height(44.dp)
                    .background(wpf.c("TableHeader"))
                    .bottomRule(wpf.c("OutlineVariant"))
                    .padding(end = contentRightPadding)
            ) {
                // The account header gets no fixed width, matching its row cell, which uses
                // weight(1f) to take the space left after the fixed-width columns.
                FollowerTableHeader(text.tr("跟随账户", "Follower account"), null, this)
                if (advanced) FollowerTableHeader(text.tr("跟单方式", "Copy mode"), wpf.column(155).dp, this)
                FollowerTableHeader(text.tr("倍数", "Multiplier"), wpf.column(95).dp, this)
                if (advanced) FollowerTableHeader(text.tr("合约映射", "Contract mapping"), wpf.column(145).dp, this)
                if (advanced) FollowerTableHeader(text.tr("单笔上限", "Order limit"), wpf.column(110).dp, this)
                FollowerTableHeader(text.tr("参与", "Enabled"), 75.dp, this)
                // Stands in for the 46dp remove button at the end of each row, so the header has
                // the same total width as a row.
                Spacer(Modifier.width(46.dp))
            }
            // weight(1f) gives the scrolling body whatever height is left below the header.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(end = contentRightPadding)
                ) {
                    // key(row.rowId) binds each row's composition state to the follower's identity
                    // rather than its position. Removing a middle row therefore cannot shift
                    // text-box or combo state onto the row below it.
                    draft.followers.forEach { row ->
                        key(row.rowId) {
                            val rowKey = row.rowId
                            // The callbacks are remembered against change, draft and row, so they
                            // are rebuilt whenever the draft changes. Each one then builds its
                            // update from the current draft. A lambda cached over an older draft
                            // would write back stale followers and undo edits made since.
                            val accountChanged = remember(change, draft, row) { { account: String -> accountChanged(row, change, draft, account) } }
                            val modeChanged = remember(change, draft, row) { { mode: String -> modeChanged(row, change, draft, mode) } }
                            val multiplierChanged = remember(change, draft, row) { { multiplier: String -> multiplierChanged(row, change, draft, multiplier) } }
                            val contractChanged = remember(change, draft, row) { { contract: String -> contractChanged(row, change, draft, contract) } }
                            val limitChanged = remember(change, draft, row) { { limit: String -> limitChanged(row, change, draft, limit) } }
                            val enabledChanged = remember(change, draft, row) { { enabled: Boolean -> enabledChanged(row, change, draft, enabled) } }
                            // Drops every follower whose rowId matches this row and sends a copy
                            // of the draft with the shortened list.
                            val removeRow = remember(change, draft, row) { { change(draft.copy(followers = draft.followers.filterNot { it.rowId == row.rowId })) } }
                            Row(
                                Modifier.fillMaxWidth().height(58.dp).bottomRule(wpf.c("OutlineVariant")),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The account cell stretches to fill the row but never shrinks
                                // below 250dp, even when the other columns leave less room.
                                Box(Modifier.weight(1f).widthIn(min = 250.dp).padding(6.dp)) {
                                    // Each control's key embeds the rowId, so keys stay unique
                                    // across rows and stay with the same follower after reordering
                                    // or removal.
                                    WCombo(row.account, accountChoices, accountChanged, Modifier.fillMaxWidth(), enabled, "follower-$rowKey-account", text.tr("跟随账户", "Follower account"), 60.dp)
                                }
                                if (advanced) Box(Modifier.width(wpf.column(155).dp).padding(6.dp)) {
                                    // The stored value is the first Choice argument, "orders" or
                                    // "fills". Only the second argument, the label, is translated.
                                    WCombo(
                                        row.copyMode,
                                        listOf(Choice("orders", text.tr("挂单镜像", "Order mirroring")), Choice("fills", text.tr("成交跟随", "Fill following"))),
                                        modeChanged,
                                        Modifier.fillMaxWidth(),
                                        enabled,
                                        "follower-$rowKey-mode",
                                        text.tr("跟单方式", "Copy mode"),
                                        60.dp
                                    )
                                }
                                Box(Modifier.width(wpf.column(95).dp).padding(6.dp)) {
                                    WTextBox(row.multiplier, multiplierChanged, Modifier.fillMaxWidth(), enabled, key = "follower-$rowKey-multiplier", name = text.tr("倍数", "Multiplier"), textAlign = TextAlign.End)
                                }
                                if (advanced) Box(Modifier.width(wpf.column(145).dp).padding(6.dp)) {
                                    // Stored values are "same", "mini" and "micro". Only "same"
                                    // has a translated label.
                                    WCombo(
                                        row.contractMode,
                                        listOf(Choice("same", text.tr("同合约", "Same contract")), Choice("mini", "E-mini"), Choice("micro", "Micro")),
                                        contractChanged,
                                        Modifier.fillMaxWidth(),
                                        enabled,
                                        "follower-$rowKey-mapping",
                                        text.tr("合约映射", "Contract mapping"),
                                        60.dp
                                    )
                                }
                                if (advanced) {
                                    // The limit is gated per selected account. If it is off, the
                                    // box shows empty text and cannot be edited, but
                                    // row.maxQuantity is not cleared. For example, a stored "5" is
                                    // hidden while the account disallows limits and shows again
                                    // once it allows them.
                                    val limitEnabled = orderLimitEnabledFor(row.account)
                                    Box(Modifier.width(wpf.column(110).dp).padding(6.dp)) {
                                        WTextBox(
                                            row.maxQuantity.takeIf { limitEnabled }.orEmpty(),
                                            limitChanged,
                                            Modifier.fillMaxWidth(),
                                            enabled && limitEnabled,
                                            key = "follower-$rowKey-limit",
                                            name = text.tr("单笔上限", "Order limit"),
                                            textAlign = TextAlign.End
                                        )
                                    }
                                }
                                Box(Modifier.width(75.dp), contentAlignment = Alignment.Center) {
                                    // The checkbox has an empty label because the "Enabled" header
                                    // names the column.
                                    WCheckBox("", row.enabled, enabledChanged, enabled = enabled, key = "follower-$rowKey-enabled")
                                }
                                WButton(
                                    text.tr("移除此行", "Remove this follower"),
                                    removeRow,
                                    Modifier.width(46.dp),
                                    WStyle.Icon,
                                    enabled = enabled,
                                    key = "follower-$rowKey-remove",
                                    contentPadding = PaddingValues(0.dp),
                                    minWidth = 46.dp
                                ) {
                                    // The ✕ glyph is the only visible content. The translated
                                    // "Remove this follower" text goes to WButton separately from
                                    // this glyph.
                                    BasicText("✕")
                                }
                            }
                        }
                    }
                }
                // Uses the same overflow test as the padding, so the scrollbar appears exactly
                // when space has been reserved for it.
                if (scroll.maxValue > 0) PlatformVerticalScrollbar(
                    scroll,
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
