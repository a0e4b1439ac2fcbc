/*
 * Turns machine reason codes, such as those attached to copy, flatten, schedule, news and
 * notification outcomes, into sentences a user can read in the desktop UI. Each known code
 * produces a text.tr call that is given a Chinese phrasing first and an English one second, so
 * UiText decides which language is shown. Any code not listed here is handed on to displayText
 * from the protocol package, so every string gets some rendering and none is rejected. To add or
 * reword a reason, edit the matching branch and supply both phrasings in that same order.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.displayText

/**
 * Matching is exact and case-sensitive on the raw string, and it mixes upper snake case and lower
 * kebab case. For example, "stopped-with-held-protection" and "STOPPED_WITH_HELD_PROTECTION" are
 * separate branches with different wording. A code that arrives with other casing or separators,
 * such as "timeout" instead of "TIMEOUT", matches no branch and goes to the else path. Each branch
 * is a pure lookup with no state, so call order does not matter. The first matching branch wins,
 * which means a duplicate label added lower down would never be reached.
 */
internal fun reasonText(value: String, text: UiText): String = when (value) {
    "EXIT_UNFILLED_CLOSED_AT_MARKET" -> text.tr(
        "模拟出场已成交而券商括号单未成交，已按市价平仓并撤销剩余保护单",
        "The simulated exit filled but the broker bracket did not; the position was closed at market and the leftover bracket cancelled",
    )
    "ENTRY_FILLED_BEFORE_RESTING" -> text.tr(
        "模拟入场在挂单送达券商前已成交，已按市价入场并带括号保护",
        "The simulated entry filled before its order could rest at the broker; the account entered at market with brackets",
    )
    "ENTRY_UNFILLED" -> text.tr(
        "模拟已成交的入场单券商尚未成交，继续等待；模拟平仓时将撤销",
        "The simulated entry filled but the broker's has not; it waits and is cancelled when the simulated trade ends",
    )
    "SOURCE_FILL_CORRECTION" -> text.tr("来源成交数量被更正，请核对复制结果", "Source fill quantity was corrected; review copied executions")
    "SOURCE_INTENT_UNCONFIRMED" -> text.tr("来源成交与持仓尚未对应，该笔未复制", "Source fills and holdings are not reconciled; this order was not copied")
    "SOURCE_FAMILY_UNCONFIRMED" -> text.tr("组合单信息超时不完整，未发送", "Linked-order information remained incomplete; not sent")
    "SOURCE_DATA_UNCONFIRMED" -> text.tr("来源订单、版本或合约资料缺失，该笔未复制", "Source order, version or contract data is missing; this order was not copied")
    "previous-exit-unsettled" -> text.tr("上一轮退出尚未结算，新入场稍后发送", "Previous exit is unsettled; the new entry follows once it has")
    "exit-context-ambiguous" -> text.tr("退出所属交易轮次不明确，未复制", "Exit cycle is ambiguous; not copied")
    "LINKED_ORDER_REQUIRES_COORDINATED_RELAY" -> text.tr("组合单无法完整复制，请核对所有腿", "Linked orders cannot be copied as a complete family; review all legs")
    "unsupported-bracket" -> text.tr("保护单与入场合约或方向不匹配", "Bracket instrument or direction does not match the entry")
    "ACCOUNT_IDENTITY_CHANGED" -> text.tr("账户身份已变化，请重新保存规则", "Account identity changed; save the rule again")
    "carried-position-unverified" -> text.tr(
        "跨交易日的持仓与成交统计不一致，其退出单等待",
        "The position carried into this trading day differs from the counted executions; its exits wait",
    )
    "exit-position-conflict" -> text.tr("退出余量与实际仓位不一致", "Exit remainder differs from the position")
    "hedge-blocked" -> text.tr("组内反向敞口已拦截", "Opposite group exposure blocked")
    "stop-close-unconfirmed" -> text.tr("停止时的平仓单未及时成交", "The close sent on stop has not filled in time")
    "stop-close-unproven" -> text.tr("停止时无法核实无保护的成交数量", "The unprotected fill on stop could not be verified")
    "stop-close-failed" -> text.tr("停止时平掉无保护成交失败", "Closing the unprotected fill on stop failed")
    "stopped-with-held-protection" -> text.tr("停止时入场的保护单未挂出", "Stopped before the entry's protection went out")
    "contract-identity-unresolved" -> text.tr("旧合约到期年份无法核实", "Prior contract maturity is unverified")
    "OUTCOME_UNKNOWN" -> text.tr("券商请求结果未知，不会重发", "The broker request outcome is unknown; it will not be resent")
    "CLOSE_UNCONFIRMED" -> text.tr("平仓或撤单未得到确认，不会重发", "Flatten or cancel unconfirmed; no resend")
    "SUPERSEDED" -> text.tr("情况已变化，此请求不再需要", "Circumstances changed; this request is no longer needed")
    "leader-has-unmirrored-orders" -> text.tr("主账户有未复制的订单", "Leader has uncopied orders")
    "follower-order-change-unconfirmed" -> text.tr("跟随订单有未确认改动", "Unconfirmed follower order change")
    "follower-external-trade" -> text.tr("发现无跟单标记的成交", "Untagged execution")
    "follower-unlinked-order" -> text.tr("跟随存在未关联挂单", "Unlinked follower order")
    "follower-order-ended-early" -> text.tr("跟随订单提前终止", "Follower order ended early")
    "follower-exit-completed" -> text.tr("跟随已退出，主单尚未完成", "Follower exited before the leader")
    "flat-sync-cancelled-follower-orders" -> text.tr("平仓同步撤掉了跟随挂单", "Flat sync cancelled orders")
    "placement-outcome-unknown" -> text.tr("下单结果未知，不会重发", "Outcome unknown; not resent")
    "placement-identity-ambiguous" -> text.tr("订单身份有歧义", "Ambiguous order identity")
    "order-identity-mismatch" -> text.tr("订单身份不匹配", "Order identity mismatch")
    "follower-data-missing" -> text.tr("跟随账户数据不完整", "Incomplete follower data")
    "leader-data-missing" -> text.tr("主账户数据不完整", "Incomplete leader data")
    "MODIFY_UNCONFIRMED" -> text.tr("改价结果未知且券商未显示新价格，不会重发同一价格", "A price change is unconfirmed and the broker does not show it; the same price is not resent")
    "QUANTITY_ROUNDS_TO_ZERO" -> text.tr("按手数比例取整后数量为 0，该账户未下单", "The share rounds to 0 at this account's size ratio; nothing was sent")
    "QUANTITY_LIMIT" -> text.tr("数量超过该账户的单笔上限，未发送", "The quantity exceeds this account's per-order limit; not sent")
    "CURRENCY_MISMATCH" -> text.tr("合约币种与账户不同，浮动盈亏未合计", "Contract currency differs from the account; open P&L not totaled")
    "SPEC_UNAVAILABLE" -> text.tr("合约每点价值未核实", "Contract point value is unverified")
    "QUOTE_PENDING" -> text.tr("等待行情或合约规格", "Awaiting quotes or contract specifications")
    "QUOTE_UNAVAILABLE" -> text.tr("券商拒绝该合约行情（无行情权限）", "The broker refused this contract's quotes (no market-data permission)")
    "MD_SUBSCRIBE_FAILED" -> text.tr("行情订阅失败，账户可能没有该合约的 API 行情权限", "Market data subscription failed; the account may lack API market-data access for this contract")
    "NOTIFY_KEY_UNAVAILABLE" -> text.tr("无法解密已保存的 SendKey，请重新保存", "The saved SendKey cannot be decrypted; save it again")
    "NOTIFY_REJECTED" -> text.tr("Server酱 拒绝推送", "Server酱 refused the push")
    "DAILY_CAP" -> text.tr("今日推送条数已达上限", "Today's push limit was reached")
    "NETWORK" -> text.tr("网络连接失败", "Network connection failed")
    "NOT_SYNCED" -> text.tr("账户未同步，无法执行", "Account not synchronized; cannot proceed")
    "ARCHIVED_SOURCE_CHANGED" -> text.tr("已归档来源订单有后续回报，未重放", "An archived source order has later activity; not replayed")
    "position-mismatch" -> text.tr("持仓与主账户不一致", "Position mismatch")
    "required-data-missing" -> text.tr("必要数据缺失", "Required data missing")
    "PINE_SYNTAX" -> text.tr("Pine 脚本语法错误", "Pine script syntax error")
    "PINE_RUNTIME" -> text.tr("Pine 脚本运行错误", "Pine script runtime error")
    "NEWS_INVALID" -> text.tr("新闻字段缺失或格式无效", "Calendar fields are missing or invalid")
    "NEWS_TOO_LARGE" -> text.tr("新闻响应超过接收上限", "Calendar response exceeds the size limit")
    "NEWS_EMPTY" -> text.tr("新闻源返回空日历，不能确认无事件", "The source returned an empty calendar; no-events status is unverified")
    "NEWS_PERIOD_UNKNOWN" -> text.tr("缓存缺少日历日期范围，请刷新", "Cached calendar lacks date-range evidence; refresh it")
    "NEWS_PERIOD_INVALID" -> text.tr("返回日期不符合当前周历范围", "Returned dates do not fit a current weekly calendar")
    "NEWS_PERIOD_EXPIRED" -> text.tr("新闻源返回的日期范围已结束，请刷新核对", "The returned calendar date range has ended; refresh and review")
    "NEWS_UNAVAILABLE" -> text.tr("新闻资料不可用或过期，未增加风险", "News is unavailable or stale; no risk increase")
    "NEWS_TIME_UNKNOWN" -> text.tr("新闻时间或时区未确定", "Calendar time or timezone is undetermined")
    "NEWS_CHANGED" -> text.tr("新闻资料改变，本次倒计时已取消", "News data changed; countdown cancelled")
    "NEWS_WINDOW" -> text.tr("处于新闻保护窗口，未增加风险", "News protection window; no risk increase")
    "SCHEDULE_DISABLED" -> text.tr("先设置每日计划或选择新闻类别", "Configure a daily plan or select news categories")
    "FLAT_SYNC_REJECTED" -> text.tr("平仓同步请求被拒，请核对平台状态", "Flat synchronization was rejected; review platform state")
    "FLAT_SYNC_UNCONFIRMED" -> text.tr("平仓同步有结果未知的请求，不会重发", "Flat synchronization has an unconfirmed request; no resend")
    "FLAT_OWNERSHIP_UNCONFIRMED" -> text.tr("平仓数量与订单归属无法核实，未平仓", "Close quantity and order ownership are unverified; not closed")
    "FLAT_CLOSE_UNSETTLED" -> text.tr("已发送的平仓尚未完成，不追加平仓单", "Submitted close has not settled; no additional close")
    "EXPOSURE_REMAINS" -> text.tr("平仓后仍有持仓或活动订单，请核对平台", "Positions or working orders remain; review the platform")
    "SCHEDULE_COUNTDOWN" -> text.tr("正在倒计时或全平，未增加风险", "Countdown or flatten in progress; no risk increase")
    "SCHEDULE_DEADLINE_MISSED" -> text.tr("计划时间已错过，不会补发", "Schedule deadline missed; no replay")
    "SCHEDULE_FAILED" -> text.tr("计划未完成，请核对平台状态", "Schedule incomplete; review broker state")
    "SCHEDULE_VALIDATION_FAILED" -> text.tr("计划条件校验失败，请重新核对", "Schedule validation failed; review again")
    "SCHEDULE_HISTORY_FULL" -> text.tr("计划审计记录达到上限", "Schedule audit history is full")
    "SCHEDULE_CLOCK_CHANGED" -> text.tr("系统时间回拨，计划授权已撤销", "System clock moved backward; schedule authority revoked")
    "WEBHOOK_HISTORY_FULL" -> text.tr("未决 Webhook 记录达到上限，请先核对；旧记录未丢弃", "Unresolved Webhook history reached its limit; reconcile it. Old evidence was retained")
    "PROCESS_RESTARTED" -> text.tr("程序已重启，旧任务未恢复", "Process restarted; prior task was not resumed")
    "APP_CLOSED" -> text.tr("程序退出，任务中断", "Application closed; task interrupted")
    "STOP_CLEANUP_UNCONFIRMED" -> text.tr("停止清理结果待核实，不会重发", "Stop cleanup outcome is unconfirmed; no resend")
    "STOP_CANCEL_FAILED" -> text.tr("停止时撤销入场挂单失败，请在券商核对", "Cancelling a resting entry at stop failed; review it at the broker")
    "STOPPED_WITH_HELD_PROTECTION" -> text.tr("意外停止时保护单尚未就绪，未自动清理", "Protection was still held at an unexpected stop; no automatic cleanup")
    "POSITION_PRICE_UNKNOWN" -> text.tr("券商未提供持仓均价", "The broker reported no position average price")
    "PROTECTION_COHORT_UNCONFIRMED" -> text.tr("无法核实保护单的配对关系", "Protective order pairing is unverified")
    "PROTECTION_EXPOSURE_UNCONFIRMED" -> text.tr("保护请求或持仓归属不明，请核对", "Protection outcome or position ownership is uncertain; review required")
    "BROKER_FILLED_UNEXPECTED" -> text.tr("券商成交了策略已撤销的入场单，持仓带有括号保护，请核对", "The broker filled an entry the strategy had cancelled; the position keeps its brackets, review it")
    "TIMEOUT" -> text.tr("等待回应超时", "Timed out waiting for a reply")
    "DAILY_LIMIT_LOCKED" -> text.tr("该账户今日已触及盈亏上限，不再开新仓", "Daily profit or loss bound reached; no new exposure today")
    else -> displayText(value)
}
