/*
 * Sends protocol requests through a NetworkClient and reports link events back to the SDK.
 * Construction registers this object as the client callback and as a foreground listener, and
 * installs a LinkCallback that forwards request-sent and request-ended events to avEngineCallback.
 * While the link is still connecting, sendRequest opens a session key and queues it in
 * pendingRequests; onLinkConnect later ends every queued key with the connection result. Test
 * settings and mediaLbsIp live in the companion object, so every instance shares them.
 */
package app.rtc.lbs

import android.content.Context
import app.config.protocol.CommonRes
import app.config.protocol.ProtocolMessage
import app.device.NetworkUtils
import app.device.SdkHandlers
import app.foreground.ForegroundManager
import app.foreground.ForegroundManager.ForegroundListener
import app.net.lbs.link.LbsLinkListener
import app.net.lbs.link.LinkCallback
import app.protocol.NetworkClient
import app.stats.event.BaseEvent
import app.stats.event.SDKEvent
import java.net.InetAddress
import java.net.InetSocketAddress
import session.stat.StatReporter
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.rtm.TestEnv
import sg.bigo.opensdk.rtm.rtmexchangekey.SignUtil
import sg.bigo.opensdk.utils.Log

class ConnectionManager(context: Context, private val avContext: IAVContext) : LbsCallback,
    LbsLinkListener, ForegroundListener {
    /**
     * 记录连接建立前发送的lbs请求的会话，在连接结果回调时结束
     */
    private val pendingRequests: MutableList<String> = ArrayList()

    /**
     * The address provider gets the shared testEnvProvider, so it sees whatever settings
     * setTestEnv last stored.
     */
    @JvmField
    val protoClient: NetworkClient =
        NetworkClient.create(context, LbsAddressProvider(avContext, context, testEnvProvider),
            object : StatReporter {
                override fun report(type: String, stat: HashMap<String, String>) {
                    // Strips clientIp and uid from the stat map in place when type is "2"; other
                    // values leave it untouched.
                    if ("2" == type) {
                        stat.remove("clientIp")
                        stat.remove("uid")
                    } else if ("1" == type) {
                    }
                }
            })

    init {
        protoClient.setClientCallback(this)
        protoClient.setRequestHandler(object : LinkCallback {
            override fun onRequestSent(seq: Int, uri: Int) {
                avContext.avEngineCallback.onProtoReq(seq, uri)
            }

            override fun onRequestEnded(seq: Int, answered: Boolean) {
                avContext.avEngineCallback.onProtoRes(seq, answered)
            }
        })

        ForegroundManager.getInstance().addListener(this)

        // This runs once, at construction. SignUtil enters test mode only if both flags are set at
        // that moment; a later setTestEnv does not repeat this step.
        if (testEnvProvider.isTestEnv) {
            if (testEnvProvider.isTestMode) {
                SignUtil.setTestEnv(true)
            }
        }
    }

    fun <Req : ProtocolMessage, Res : CommonRes?> sendRequest(
        req: Req,
        callback: BaseLbsOperation<Res>
    ) {
        var key = ""

        // isLinkReady can be false while the sync flag already reports ready, so the flag is read
        // again under its own lock before a pending session is opened.
        if (!protoClient.isLinkReady) {
            //如果连接还在建立中
            val flag = protoClient.syncFlag
            val isReady: Boolean
            synchronized(flag) {
                isReady = flag.isReady
            }
            if (!isReady) {
                // A session is recorded only in this still-connecting case. Otherwise key keeps
                // its initial value and onLinkConnect has nothing to end for this request.
                key = protoClient.markSessionStart(19.toByte())
                synchronized(pendingRequests) {
                    pendingRequests.add(key)
                }
            }
        }
        // A seq of 0 counts as unassigned and is filled from protoClient.status; any non-zero seq
        // set by the caller is kept.
        if (req.seq() == 0) {
            req.setSeq(protoClient.status)
        }
        val finalKey = key
        // The send runs later on reqHandler, so sendRequest returns before the request goes out.
        // The seq and session key are fixed on the calling thread first.
        SdkHandlers.reqHandler.post(Runnable {
            protoClient.send(
                LbsOperationTask(
                    finalKey,
                    req,
                    callback
                )
            )
        })
    }


    /**
     * Each pending session ends once, with 0 on connect or 1 on failure, and the list is then
     * cleared. clearQueue is not used here.
     */
    override fun onLinkConnect(connected: Boolean, clearQueue: Boolean) {
        synchronized(pendingRequests) {
            for (key in pendingRequests) {
                if (connected) {
                    protoClient.markSessionEnd(key, 0)
                } else {
                    protoClient.markSessionEnd(key, 1)
                }
            }
            pendingRequests.clear()
        }
    }


    override fun onLinkConnectDetail(
        connected: Boolean,
        clearQueue: Boolean,
        rounds: Int,
        connectCostOrFailures: Int,
        handshakeCost: Int,
        totalCost: Int,
        viaProxy: Boolean,
        address: InetSocketAddress?
    ) {
        // The stats event is sent only when a statistics manager exists; mediaLbsIp below is
        // updated either way.
        if (avContext.statisticsManager != null) {
            val statisticsManager = avContext.statisticsManager
            val event: BaseEvent = SDKEvent(26)
            event.put("connect", connected)
            event.put("clearQueue", clearQueue)
            // Packs four values into 16-bit fields, e.g. rounds 1, connectCostOrFailures 2,
            // handshakeCost 3, totalCost 4 gives 0x0001000200030004. Values outside 16 bits, or
            // negative ones, spill into neighbouring fields.
            val time =
                (rounds.toULong() shl 48) + (connectCostOrFailures.toULong() shl 32) + (handshakeCost.toULong() shl 16) + totalCost.toULong()
            event.put("LbsTime", time)
            event.put("proxy", viaProxy)
            if (address != null) {
                val inetAddress: InetAddress = address.address
                // The address bytes go into the event as a single int from bytesToInt, next to the
                // port.
                event.put("ip", NetworkUtils.bytesToInt(inetAddress.address))
                event.put("port", address.port)
            }
            statisticsManager.notifyEvent(event)
        }
        // mediaLbsIp changes only when the report carries a resolved address; otherwise the
        // previous value is kept and logged.
        if (address?.address?.address != null) {
            mediaLbsIp = NetworkUtils.bytesToIp(address.address.address)
        }
        Log.w("Lbs", "onLbsLinkReport mediaLbsIp = $mediaLbsIp")
    }

    override fun onForegroundChanged(isForeground: Boolean) {
        protoClient.markForeground(isForeground)
    }

    /**
     * Holds a fixed snapshot of test flags and LBS endpoint. The TestEnv constructor copies the
     * four values, so later changes to that TestEnv are not picked up.
     */
    class TestSettings {
        var testEnv = false
        var testMode = false
        var testLbsIp: String? = null
        var testLbsPort: Int

        constructor(
            testEnv: Boolean,
            testMode: Boolean,
            testLbsIp: String?,
            testLbsPort: Int
        ) {
            this.testEnv = testEnv
            this.testMode = testMode
            this.testLbsIp = testLbsIp
            this.testLbsPort = testLbsPort
        }

        constructor(testEnv: TestEnv) {
            this.testEnv = testEnv.isTestEnv
            this.testMode = testEnv.isTestMode
            this.testLbsIp = testEnv.testLbsIp
            this.testLbsPort = testEnv.testLbsPort
        }
    }

    companion object {

        @JvmStatic
        fun setTestEnv(testEnv: TestEnv) {
            testSettings =
                TestSettings(testEnv)
        }

        /**
         * Test mode off, with an empty IP and port 0, until setTestEnv is called.
         */
        private var defaultTestSettings = TestSettings(false, false, "", 0)
        private var testSettings =
            defaultTestSettings

        /**
         * Each getter reads the current testSettings on every call instead of caching it.
         */
        private val testEnvProvider: TestEnv = object : TestEnv {
            override fun isTestEnv(): Boolean = testSettings.testEnv

            override fun isTestMode(): Boolean = testSettings.testMode

            override fun getTestLbsIp(): String? = testSettings.testLbsIp

            override fun getTestLbsPort(): Int = testSettings.testLbsPort
        }

        /**
         * The IP of the most recent connect report that had an address, shared by all instances;
         * null until such a report arrives.
         */
        var mediaLbsIp: String? = null
    }
}
