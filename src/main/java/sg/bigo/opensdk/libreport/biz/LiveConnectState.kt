package sg.bigo.opensdk.libreport.biz

/*
 *  连接状态
 */
enum class LiveConnectState(val state: Byte) {

    /**
     * 没有被连接
     */
    MS_DISCONNECTED(0),

    /**
     * 正在连接
     */
    MS_CONNECTING(1),

    /**
     * 已连接
     */
    MS_CONNECTED(2),

    /**
     * 正在重连
     */
    MS_RECONNECTING(3),

    /**
     * 连接失败
     */
    MS_FAILED(4),
    /**
     * 正在连接
     */
    VS_CONNECTING(10),

    /**
     * 已连接
     */
    VS_CONNECTED(11),

    /**
     * 正在重连
     */
    VS_RECONNECTING(12),

    /**
     * 连接已断开
     */
    VS_DISCONNECTED(13),

    /**
     * p2p连接成功
     */
    VS_P2PCONNECTED(14),

    /**
     * p2p连接断开
     */
    VS_P2PDISCONNECTED(15),

    /**
     * 连接失败
     */
    VS_CONNECTFAILED(16),
}
