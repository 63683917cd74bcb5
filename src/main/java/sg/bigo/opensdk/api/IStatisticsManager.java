/*
 * Takes stat events, gives elapsed time since join, dumps into a StringBuilder, exposes a
 * StatManager.
 */
package sg.bigo.opensdk.api;

import sg.bigo.opensdk.stat.info.StatManager;
import app.stats.event.BaseEvent;

public interface IStatisticsManager {

    void notifyEvent(BaseEvent baseEvent);

    int getElapsedTsFromJoinChannel();

    void dump(StringBuilder sb);

    StatManager getStatManager();

    void setReportUrl(String url);
}
