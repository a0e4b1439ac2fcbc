/*
 * Coordinates the manual desk's chart, watchlist and order ticket through one engine call
 * function, which it shares with ChartSession and WatchlistModel. Selecting an instrument clears
 * the ticket's automatic levels, resets the chart state and then loads the chart. A view switch
 * sends ChartSetView and keeps the answer only if the chart, generations and contract still match
 * what was captured before the call. Picking a contract first requires the same online account
 * with an unchanged identity fingerprint.
 */
package com.brineza.desktop.model

import com.brineza.desktop.protocol.EngineCommand
import com.brineza.desktop.protocol.displayText
import com.brineza.desktop.protocol.flag
import com.brineza.desktop.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ManualDesk(private val call: suspend (EngineCommand, JsonObject) -> JsonElement) {
    private val chart = ChartSession(call)
    private val watch = WatchlistModel(call)
    private var groupId = ""
    private var account = ""
    private var ticket = TicketDraft()
    private var continuous = ""
    private var mainView = "trade"
    private var timeframe = "M5"
    private var chartId = ""
    private var chartSymbol = ""
    private var chartTick = 0.0
    private var chartStatus: DeskNotice? = null
    /**
     * switchView captures these counters before calling the engine and compares them afterwards.
     * It increments chartViewGeneration itself, so a mismatch marks the reply as stale.
     */
    private var chartGeneration = 0L
    private var chartViewGeneration = 0L
    private var binding: MainContractBinding? = null
    private var resolving = false
    private var ticketPreviewKey = ""

    /**
     * Only "trade" or "history" is accepted, and only while a continuous symbol and a chart exist.
     * Trade view without a valid target starts refreshMainContract, unless a resolve is already
     * running, and makes no ChartSetView call.
     */
    suspend fun switchView(mode:String){if(mode !in setOf("trade","history") || continuous.isEmpty()||chartId.isEmpty())return;mainView=mode;publish();if(mode=="trade"&&!validTarget){if(!resolving)refreshMainContract();return}
        // These snapshots are taken before suspending, so the reply can be checked against the
        // state that produced the request.
        val owner=chartId;val transitionGeneration=chartGeneration;val transitionViewGeneration=++chartViewGeneration
        val expectedContinuous=continuous
        val expectedBinding=binding?.data
        val expectedMapping=mappingId
        cancelPrompt("protection");chart.beginViewChange();publishTicketPreview();chartStatus=DeskNotice(Bilingual("正在切换图表…","Switching chart…"));publish()
        try{val result=call(EngineCommand.ChartSetView,buildJsonObject{put("id",owner);put("groupId",groupId);if(mode=="trade")put("mappingId",expectedMapping);put("view",mode)}).jsonObject
            // A newer chart load or view change has replaced this request; drop the stale answer.
            if(transitionGeneration!=chartGeneration||transitionViewGeneration!=chartViewGeneration||owner!=chartId||expectedContinuous!=continuous)return
            val kind=if(mode=="trade")"exact" else "continuous";val tick=result.number("tickSize")
            // The reply must match the id, the requested symbol and the kind ("exact" for trade,
            // "continuous" for history), and its tick size must be positive. Its viewRevision must
            // be strictly newer: if the chart holds 7, a reply of 7 is rejected. Trade also needs
            // the captured mappingId, and a symbol and contractId equal to the binding's. History
            // needs the symbol to equal the continuous symbol.
            if(result.text("id")!=owner||result.text("requestedSymbol")!=expectedContinuous||result.text("instrumentType")!=kind||(result.long("viewRevision")?:0)<=chart.state.value.viewRevision||mode=="trade"&&(!validTarget||mappingId!=expectedMapping||result.text("symbol")!=expectedBinding?.text("targetSymbol")||result.long("contractId")!=expectedBinding.long("contractId"))||mode=="history"&&result.text("symbol")!=expectedContinuous||tick==null||tick<=0.0)throw InputProblem("图表与已核实的合约不一致，请重新选择。","The chart does not match the verified contract. Select it again.")
            chartSymbol=result.text("symbol");chartTick=tick;chart.configure(owner,chartSymbol,timeframe,tick,kind,result.text("sourceSymbol"),result.long("viewRevision")!!);refreshProtectionPermission();updateTicket()
            chartStatus=DeskNotice(Bilingual("等待行情","Awaiting market data"),prefix=displayText(expectedContinuous+if(mode=="trade")" → "+chartSymbol else "")+" · ");publish()}
        catch(error:CancellationException){throw error}
        catch(error:Exception){if(transitionGeneration!=chartGeneration||transitionViewGeneration!=chartViewGeneration)return;chartStatus=errorNotice(error);publishTicketPreview();publish()}
    }
    /**
     * A continuous pick needs brokerSymbol equal to "@" plus the symbol minus its last character,
     * a positive productId and the analysisOnly flag. An exact pick needs a positive id.
     */
    suspend fun selectInstrument(selection:JsonObject){val symbol=selection.text("symbol");val isContinuous=selection.text("instrumentType")=="continuous";val valid=if(isContinuous)TradingSymbols.continuous(symbol)&&selection.text("brokerSymbol")=="@"+symbol.dropLast(1)&&(selection.long("productId")?:0)>0&&selection.flag("analysisOnly")else(selection.long("id")?:0)>0&&TradingSymbols.exact(symbol);if(!valid)throw InputProblem("合约选择资料不完整，请重新选择。","The instrument selection is incomplete. Select it again.")
        // A continuous pick forces the trade view and passes an empty symbol to changeSymbol. Only
        // exact picks are remembered as watch contracts.
        exitContinuous();invalidateChart();ticket=ticket.copy(automaticStopLoss="",automaticTakeProfit="",estimateKey="");ticketPreviewKey="";continuous=if(isContinuous)symbol else "";if(isContinuous)mainView="trade";changeSymbol(if(isContinuous)"" else symbol,true);updateTicket();publish();if(!isContinuous)rememberWatchContract(selection);loadChart()}
    suspend fun pickContract(selection: JsonObject, forWatchlist:Boolean,pickedAccount:String,fingerprint:String) {
        if(account!=pickedAccount||!account(pickedAccount).flag("online")||account(pickedAccount).text("identityFingerprint")!=fingerprint)throw InputProblem("账户已变化，请重新选择合约。","The account changed. Choose the contract again.")
        // symbolsChanged runs only when addContract reports a change; publish runs in both
        // branches.
        if(forWatchlist){if(watch.addContract(selection))symbolsChanged()} else selectInstrument(selection);publish()
    }
    /**
     * The returned pair is what pickContract later checks, so a pick fails if the account or its
     * fingerprint changed in between.
     */
    fun pickerAccount(): Pair<String, String>? { val data = account(account); return if(ready && account.isNotEmpty() && data.flag("online")) account to data.text("identityFingerprint") else null }
}
