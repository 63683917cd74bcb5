/*
 * Enumerates network connection kinds, each tagged with a Short code.
 */
package sg.bigo.opensdk

enum class NetType(val type: Short) {

    /**
     * Codes run 0 to 5 in order, but UnKnow uses 255.
     */
    Unavailable(0), Wifi(1), _2G(2), _3G(3), _4G(4), _5G(5), UnKnow(255);


}
