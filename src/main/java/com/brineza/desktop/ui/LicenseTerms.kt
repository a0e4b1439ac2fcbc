/*
 * Holds the license text shown to the user in Chinese and English, and decides whether a stored
 * acceptance still matches these terms. The two bodies are fixed parallel strings. current reads
 * the "accepted" field of a JSON object and compares it with Version, so changing Version alone
 * makes every earlier acceptance stop counting.
 */
package com.brineza.desktop.ui

import com.brineza.desktop.protocol.text
import kotlinx.serialization.json.JsonObject

object LicenseTerms {
    /**
     * Acceptance marker: current compares the stored value with this exact string, so editing the
     * text while leaving this value unchanged keeps old acceptances valid.
     */
    const val Version = "2026-10-22"
    /**
     * trimIndent removes the common leading indentation and the blank first and last lines, so the
     * text starts flush at its title.
     */
    val chinese = """
        ExampleFirm Tradovate（示例 Copy）专有软件许可（草案）

        版权所有 (C) 2026 ExampleFirm 示例（@example_dev），保留所有权利。
        使用本软件前请阅读并同意以下条款。完整条款见随软件分发的 LICENSE 文件。

        1. 授权：授予你个人、非排他、不可转让、可撤销、免费的许可，用于运行本软件的官方、未修改构建，在你自己的 Tradovate 账户之间跟单。
        2. 禁止再分发或倒卖：不得出售、转售、出租、再许可、发布、再分发或换皮本软件。本软件免费提供，禁止倒卖。
        3. 禁止逆向：不得逆向工程、反编译、反汇编、去混淆、解密，或规避其采用的技术保护措施。
        4. 声明：不得移除或遮蔽本软件中的著作权、商标与品牌声明。
        5. 无担保：本软件按“现状”提供。期货与杠杆交易可能造成重大亏损；你对每个账户与订单自负全部责任。本软件不构成任何投资建议。
        6. 责任限制：在法律允许的最大范围内，著作权人不对因使用本软件产生的任何损害（含交易亏损）负责。
        7. 终止：你一旦违反任一条款，本许可即自动终止。

        点击“同意并继续”，即表示你接受上述条款。
    """.trimIndent()

    /**
     * English counterpart of the Chinese text, with the same seven numbered clauses in the same
     * order.
     */
    val english = """
        ExampleFirm Tradovate (示例 Copy) Proprietary Software License (DRAFT)

        Copyright (C) 2026 ExampleFirm 示例 (@example_dev). All rights reserved.
        Read and accept the following before using the Software. Full terms are in the bundled LICENSE file.

        1. Grant: a personal, non-exclusive, non-transferable, revocable, no-charge license to run the official, unmodified build to copy trades among your own Tradovate accounts.
        2. No redistribution or resale: you may not sell, resell, rent, sublicense, publish, redistribute or rebrand the Software. It is free of charge; resale is prohibited.
        3. No reverse engineering: no reverse engineering, decompilation, disassembly, deobfuscation, decryption, or circumvention of its technical protection measures.
        4. Notices: do not remove or obscure any copyright, trademark or brand notice in the Software.
        5. No warranty: the Software is provided "AS IS". Futures and leveraged trading can cause substantial loss; you are solely responsible for every account and order. Nothing here is investment advice.
        6. Limitation of liability: to the maximum extent permitted by law, the copyright holder is not liable for any damages arising from use of the Software, including trading losses.
        7. Termination: this license terminates automatically on any breach.

        Clicking "Agree and continue" means you accept these terms.
    """.trimIndent()

    /**
     * True only when the "accepted" text equals Version exactly; an older stored value, or any
     * other result of text, gives false.
     */
    fun current(accepted: JsonObject): Boolean = text(accepted, "accepted") == Version
}
