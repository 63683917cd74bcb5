/*
 * Collects the statistics of one connection session: fixed session fields plus per-step items kept
 * in two insertion-ordered maps, one for LBS steps and one for connections. When the session ends,
 * the items are flattened into flow. toMap turns everything into string values for a reporter and
 * writes flow as a JSON-style array.
 */
package session.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionStat {
    public byte sessionType;
    public short autoIncId;
    public String netName;
    public int ts;
    public int timeTotal;
    public List<SessionStat.StatItem> flow;
    public int timeLastOnline;
    /**
     * Both final indexes stay -2 until the session ends. They then become -1 when items of that
     * kind exist but none is final, or the final item's index in flow.
     */
    public short lbsFinalIdx;
    public short linkdFinalIdx;
    /**
     * -1 means the session has not started; markSessionStart sets these from elapsedRealtime and
     * from wall-clock seconds.
     */
    public long startRealtime;
    public int startSec;
    /**
     * Held while markLbsStart adds to lbsItems.
     */
    public final Object lock;
    public LinkedHashMap<String, SessionStat.StatItem> lbsItems;
    /**
     * Key of the LBS item that markSessionEnd treats as final; null or unknown means none is
     * final, and connKey works the same way for connItems.
     */
    public String lbsKey;
    public LinkedHashMap<String, SessionStat.StatItem> connItems;
    public String connKey;

    public SessionStat() {
        this.flow = new ArrayList();
        this.lbsFinalIdx = -2;
        this.linkdFinalIdx = -2;
        this.startRealtime = -1L;
        this.startSec = -1;
        this.lock = new Object();
        this.lbsItems = new LinkedHashMap();
        this.connItems = new LinkedHashMap();
    }

    @Override
    public String toString() {
        return "SessionStat{,sessionType=" + this.sessionType + ",autoIncId=" + this.autoIncId + ",netName=" + this.netName + ",ts=" + this.ts + ",timeTotal=" + this.timeTotal + ",flow=" + this.flow + ",timeLastOnline=" + this.timeLastOnline + ",lbsFinalIdx=" + this.lbsFinalIdx + ",linkdFinalIdx=" + this.linkdFinalIdx + "}";
    }

    public HashMap<String, String> toMap() {
        HashMap map = new HashMap();
        map.put("sessionType", String.valueOf(this.sessionType));
        map.put("autoIncId", String.valueOf(this.autoIncId));
        // String.valueOf writes a null netName as the text null.
        map.put("netName", String.valueOf(this.netName));
        map.put("ts", String.valueOf(this.ts));
        map.put("timeTotal", String.valueOf(this.timeTotal));
        List flowItems = this.flow;
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // A null flow still yields [] for the flow value.
        if (flowItems != null) {
            int index = 0;

            nextItem:
            while(true) {
                if (index >= flowItems.size()) {
                    break;
                }

                // Decides whether a comma follows this item's closing brace, so the array never
                // ends with a trailing comma.
                boolean isLast = index >= flowItems.size() - 1;
                SessionStat.StatItem item = (SessionStat.StatItem)flowItems.get(index);
                builder.append("{");
                builder.append("\"step\":\"").append(item.step).append("\",");
                builder.append("\"host\":\"").append(item.host).append("\",");
                builder.append("\"dnsCode\":\"").append(item.dnsCode).append("\",");
                builder.append("\"ip\":\"").append(item.ip).append("\",");
                // The port is stored as a signed short, and the mask restores the range 0 to
                // 65535; port 50000, stored as -15536, prints as 50000.
                builder.append("\"port\":\"").append(item.port & '\uffff').append("\",");
                builder.append("\"proxyIp\":\"").append(item.proxyIp).append("\",");
                builder.append("\"exchangeKeyType\":\"").append(item.exchangeKeyType).append("\",");
                builder.append("\"errCode\":\"").append(item.errCode).append("\",");
                builder.append("\"proc\":\"").append(item.proc).append("\",");
                builder.append("\"ts\":\"").append(item.ts).append("\",");
                // timeCost closes the item's fields unless extra entries follow, in which case it
                // gets a trailing comma.
                builder.append("\"timeCost\":\"").append(item.timeCost).append(item.extraMap.isEmpty() ? "\"" : "\",");
                int entryIndex = 0;
                Iterator entries = item.extraMap.entrySet().iterator();

                while(true) {
                    while(true) {
                        if (!entries.hasNext()) {
                            builder.append(isLast ? "}" : "},");
                            ++index;
                            // Jumps to the outer loop for the next item once this item's extra
                            // entries are written.
                            continue nextItem;
                        }

                        Map.Entry entry = (Map.Entry)entries.next();
                        boolean isLastEntry = entryIndex >= item.extraMap.size() - 1;
                        // Extra entries follow timeCost inside the same object; an item with
                        // timeCost 7 and one entry k=v ends with "timeCost":"7","k":"v"}.
                        builder.append("\"").append((String)entry.getKey()).append("\":\"").append((String)entry.getValue()).append(isLastEntry ? "\"" : "\",");
                        ++entryIndex;
                    }
                }
            }
        }

        builder.append("]");
        map.put("flow", builder.toString());
        map.put("timeLastOnline", String.valueOf(this.timeLastOnline));
        map.put("lbsFinalIdx", String.valueOf(this.lbsFinalIdx));
        map.put("linkdFinalIdx", String.valueOf(this.linkdFinalIdx));
        return map;
    }

    /**
     * One step of a session; timeCost is in units of 10 ms, and startRealtime is the
     * elapsedRealtime at which the step began.
     */
    public static class StatItem {
        public byte step;
        public String host;
        public byte dnsCode;
        public int ip;
        public short port;
        public int proxyIp;
        public byte exchangeKeyType;
        public short errCode;
        public short proc;
        public int ts;
        public short timeCost;
        /**
         * Each item gets its own map, and toMap appends its entries to the item's object.
         */
        public Map<String, String> extraMap = new HashMap();
        public long startRealtime;

        public StatItem() {
            this.dnsCode = 0;
            this.errCode = 0;
        }

        @Override
        public String toString() {
            return "StatItem{step=" + this.step + ",host=" + this.host + ",dnsCode=" + this.dnsCode + ",ip=" + this.ip + ",port=" + (this.port & '\uffff') + ",proxyIp=" + this.proxyIp + ",exchangeKeyType=" + this.exchangeKeyType + ",errCode=" + this.errCode + ",proc=" + this.proc + ",ts=" + this.ts + ",timeCost=" + this.timeCost + ",extraMap=" + this.extraMap + "}";
        }
    }
}
