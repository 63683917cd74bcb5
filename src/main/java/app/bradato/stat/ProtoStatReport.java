/*
 * Holds one exportable report built from an archived statistics session: client fields plus one
 * ProtoStatItem per request uri. toParams flattens it into the string map handed to the stat
 * reporter. The per-uri list becomes a single hand-built JSON array under the key "proto".
 * toString gives a readable dump for logs, and formats clientIp with NetworkUtils.intToIp.
 */
package app.bradato.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.device.NetworkUtils;

public class ProtoStatReport {

    public long uid;
    public int clientVersion;
    public byte netType;
    public int clientIp;
    public List<ProtoStatItem> items = new ArrayList<>();

    /**
     * Every value is written as a string, including the numbers inside the JSON objects, so a
     * count of 3 appears as "countTotal":"3". An empty item list yields "[]".
     */
    public HashMap<String, String> toParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        params.put("clientVersionCode", String.valueOf(clientVersion));
        params.put("netType", String.valueOf(netType));
        params.put("clientIp", String.valueOf(clientIp));
        List<ProtoStatItem> list = this.items;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append("{");
            // Values are concatenated without escaping, which is fine here because every field is
            // numeric.
            sb.append("\"uri\":\"" + list.get(i).uri + "\",");
            sb.append("\"countTotal\":\"" + list.get(i).reqCount + "\",");
            sb.append("\"countDistA\":\"" + list.get(i).resDistA + "\",");
            sb.append("\"countDistB\":\"" + list.get(i).resDistB + "\",");
            sb.append("\"countDistC\":\"" + list.get(i).resDistC + "\",");
            sb.append("\"countDistD\":\"" + list.get(i).resDistD + "\",");
            sb.append("\"avgTimeDistA\":\"" + list.get(i).timeDistA + "\",");
            sb.append("\"avgTimeDistB\":\"" + list.get(i).timeDistB + "\",");
            sb.append("\"avgTimeDistC\":\"" + list.get(i).timeDistC + "\",");
            sb.append("\"avgTimeDistD\":\"" + list.get(i).timeDistD + "\"");
            // Only the last object skips the trailing comma, so the array stays valid JSON; for
            // two items the output is [{...},{...}].
            if (i == list.size() - 1) {
                sb.append("}");
            } else {
                sb.append("},");
            }
        }
        sb.append("]");
        params.put("proto", sb.toString());
        return params;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("------ PProtoStatReport ------");
        sb.append("\nnetType:").append(this.netType);
        sb.append("\nclientIp:").append(NetworkUtils.intToIp(this.clientIp));
        sb.append("\n-- proto list --");

        for (ProtoStatItem item : this.items) {
            sb.append("\n  ").append("(" + item.uri + ")");
            sb.append(" -> ").append(item);
        }
        return sb.toString();
    }

    /**
     * Per-uri summary. reqCount is the uri's counted responses, and the resDist fields split the
     * timed samples into four response-time buckets filled by ProtoStatistic.
     */
    public static class ProtoStatItem {

        public int uri;
        public int reqCount;
        /**
         * Number of timed samples in bucket A; it stays 0 when the bucket is empty.
         */
        public int resDistA;
        public int resDistB;
        public int resDistC;
        public int resDistD;
        // 各区间的平均响应时间
        public short timeDistA;
        public short timeDistB;
        public short timeDistC;
        public short timeDistD;

        public ProtoStatItem(int uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return "uri:"
                + this.uri
                + ",reqCnt:"
                + this.reqCount
                + ",resCntDist:"
                + "("
                + this.resDistA
                + "|"
                + this.resDistB
                + "|"
                + this.resDistC
                + "|"
                + this.resDistD
                + ")"
                + ",timeDist:"
                + "("
                + this.timeDistA
                + "|"
                + this.timeDistB
                + "|"
                + this.timeDistC
                + "|"
                + this.timeDistD
                + ")";
        }
    }
}
