/*
 * Covers the engine's services beyond joining: statistics reports, network change callbacks,
 * config pulled over LBS and HTTP, the debugger's logging and token requests, log upload and the
 * report queue. Each test builds its own Engine, some with preset config data, and stop detaches
 * the debugger's logger before the servers close. Tests read what the SDK sent from the request
 * records of engine.http and engine.lbs, decoding binary report bodies with decode. The helpers
 * join by uid 42, advance the clock, write today's log file and run one upload to its result code.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.log.AsyncXlogLogger;
import app.pcs.proto.ClientPullConf;
import app.pcs.proto.SdkJoinChannel;
import app.pcs.proto.Token;
import ext.stat.report.media.TraceLogUtils;
import sg.bigo.opensdk.api.IDebugger;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.libreport.proto.LibOpenEvent;
import sg.bigo.opensdk.libreport.proto.LibOpenEvents;
import sg.bigo.opensdk.libreport.proto.SDKReportInfo;
import sg.bigo.opensdk.libreport.statistic.StatisticReporter;
import sg.bigo.opensdk.log.TraceLogUploader;
import sg.bigo.opensdk.utils.Log;
import standin.HttpStandIn;
import standin.LbsStandIn;
import xlog.XLogSettings;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Assigned inside each test because some tests pass config data to the constructor.
     */
    private Engine engine;

    @After
    public void stop() throws Exception {
        // Clears any app logger a test installed through the debugger before the servers close.
        engine.context.getDebugger().setLogger(null);
        engine.close();
    }

    /** Joins by uid 42 and waits for the answer. */
    private String join(String channelName) throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        engine.context.getChannelManager().joinChannel("token", channelName, 42L, "",
                new JoinChannelCallback() {
                    @Override
                    public void onSuccess(ChannelInfo channelInfo) {
                        got.add("success");
                    }

                    @Override
                    public void onTokenVerifyError(String name) {
                        got.add("token");
                    }

                    @Override
                    public void onFailed(int errCode) {
                        got.add("failed " + errCode);
                    }
                });
        assertTrue(Engine.await(() -> !got.isEmpty()));
        // Only the first answer is returned: "success", "token" or "failed <code>".
        return got.get(0);
    }

    /** Lets the clock run in half-second steps (the timers' delays) until the condition holds. */
    private static boolean runClockUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 steps of 500 ms, which is 100 seconds of looper time. The 20 ms real sleep
        // lets work off the main looper finish between steps.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** What the native log writer leaves in the SDK's log folder: a file of today's date. */
    private static String writeTodaysLogFile() throws Exception {
        // The single date from getRecentXlogDates(1) names the file sdk_<date>.xlog, which an
        // upload for that date looks for.
        String today = TraceLogUtils.getRecentXlogDates(1).get(0);
        File logDir = new File(AsyncXlogLogger.internalLogDir);
        // Creates the folder on a fresh test file system; when the folder already exists the false
        // result is ignored.
        logDir.mkdirs();
        Files.writeString(new File(logDir, "sdk_" + today + ".xlog").toPath(), "a log line");
        return today;
    }

    private static SDKReportInfo decode(HttpStandIn.Request request) throws Exception {
        // The body is JSON whose data array holds one byte per element.
        JSONArray data = new JSONObject(request.text()).getJSONArray("data");
        ByteBuffer buf = ByteBuffer.allocate(data.length()).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < data.length(); i++) {
            // The (byte) cast keeps the low eight bits, so 200 becomes -56 with the same bit
            // pattern.
            buf.put((byte) data.getInt(i));
        }
        // flip sets the limit to the bytes written and the position back to 0 so that unmarshall
        // reads from the start.
        buf.flip();
        SDKReportInfo info = new SDKReportInfo();
        info.unmarshall(buf);
        return info;
    }

    @Test
    public void statisticsOfAJoinReachTheReportUrlAndDumpShowsThem() throws Exception {
        engine = new Engine();
        AppConfig config = new AppConfig();
        config.mChannelCountryCode = "SG";
        // The country code "SG" is set before joining so that it shows up in a SetAppConfig event
        // of the report.
        engine.context.getClientConfig().setAppConfig(config);
        assertEquals("success", join("room-s"));
        // Calls the engine callback directly with 120 as the first remote audio decode time, the
        // value dump must show later.
        engine.context.getAVEngineCallback().onFirstRemoteAudioDecoded(7L, 120);
        // The report leaves on a timer, so the clock runs forward until the first upload reaches
        // the report path.
        assertTrue(runClockUntil(() -> !engine.http.received("/statsapi/upreport").isEmpty()));
        SDKReportInfo report = decode(engine.http.received("/statsapi/upreport").get(0));
        assertEquals(LbsStandIn.sidOf("room-s"), report.getSid());
        assertEquals("room-s", report.getChannel());
        assertEquals(42L, report.getUid());
        List<String> events = new ArrayList<>();
        for (LibOpenEvent e : report.getCEvents().getEventList()) {
            // Each event becomes its name from EVENT_ID followed by its params text, so the checks
            // below can match on substrings.
            events.add(LibOpenEvents.EVENT_ID.INSTANCE.getName(e.getEventId()) + e.getParams());
        }
        // Order matters: the join completion comes first, then SetAppConfig.
        assertTrue(events.toString(), events.get(0).startsWith("JoinChannelComplete"));
        // hardware encoder and decoder on: flag 3
        assertTrue(events.toString(), events.get(1).startsWith("SetAppConfig")
                && events.get(1).contains("strVal='SG'") && events.get(1).contains("u32Val=3"));
        StringBuilder dump = new StringBuilder();
        engine.context.getStatisticsManager().dump(dump);
        // The exact line with its newline shows that the callback's 120 was stored as
        // firstAudioDecodeTime.
        assertTrue(dump.toString(), dump.toString().contains("firstAudioDecodeTime 120\n"));
    }

    @Test
    public void aConnectivityChangeReachesOnNetworkTypeChanged() throws Exception {
        engine = new Engine();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Robolectric's active network becomes a connected Wi-Fi network, and the connectivity
        // broadcast then makes the engine report type 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Engine.await(() -> engine.events.contains("net 1")));
    }

    @Test
    public void configPulledOverLbsReachesListenersAndTheGetters() throws Exception {
        String lbsConfig = "{\"backupips\":[\"127.0.0.2\"],\"hardcodesips\":[\"127.0.0.3\"],"
                + "\"hostnames\":[\"lbs.local\"],\"ports\":[5000]}";
        // Flag 1 carries the LBS address lists and flag 4 a small JSON map, both answered from the
        // first pull.
        engine = new Engine(Map.of(1, lbsConfig, 4, "{\"12\":3}"));
        List<Map<Short, String>> updates = new CopyOnWriteArrayList<>();
        engine.context.getApolloConfig().registerListener(updates::add);
        // Only the latest update is checked, so the wait holds until one update carries both
        // values.
        assertTrue(Engine.await(() -> !updates.isEmpty()
                && lbsConfig.equals(updates.get(updates.size() - 1).get((short) 1))
                && "{\"12\":3}".equals(updates.get(updates.size() - 1).get((short) 4))));
        assertEquals("{\"12\":3}", engine.context.getApolloConfig().getConfigByKey((short) 4));
        // getLbsNetworkConfg parses the flag 1 JSON, so hostnames and ports come back as lists.
        assertEquals(List.of("lbs.local"), engine.context.getApolloConfig().getLbsNetworkConfg().getHostNames());
        assertEquals(List.of(5000), engine.context.getApolloConfig().getLbsNetworkConfg().getPorts());
    }

    @Test
    public void appConfigAndCountryCodeGoIntoTheJoinRequest() throws Exception {
        engine = new Engine();
        AppConfig config = new AppConfig();
        config.mChannelCountryCode = "SG";
        engine.context.getClientConfig().setAppConfig(config);
        assertEquals("success", join("room-c"));
        SdkJoinChannel sent = engine.lbs.received(SdkJoinChannel.class).get(0);
        assertEquals("SG", sent.countryCode);
        // The country code appears both in its own field and in channelConfigs key 1.
        assertEquals("SG", sent.channelConfigs.get(1));
    }

    @Test
    public void debuggerHandsTheSdksLinesToTheAppsLoggerAndAnswersDebugInfoAndTokens() throws Exception {
        engine = new Engine();
        IDebugger debugger = engine.context.getDebugger();
        debugger.enableDebug(true);
        List<String> lines = new CopyOnWriteArrayList<>();
        // With debug on, lines of every level reach this logger; only the message text is kept.
        debugger.setLogger(new Log.ILog() {
            public void v(String tag, String msg) { lines.add(msg); }
            public void v(String tag, String msg, Throwable tr) { lines.add(msg); }
            public void d(String tag, String msg) { lines.add(msg); }
            public void d(String tag, String msg, Throwable tr) { lines.add(msg); }
            public void i(String tag, String msg) { lines.add(msg); }
            public void i(String tag, String msg, Throwable tr) { lines.add(msg); }
            public void w(String tag, String msg) { lines.add(msg); }
            public void w(String tag, String msg, Throwable tr) { lines.add(msg); }
            public void e(String tag, String msg) { lines.add(msg); }
            public void e(String tag, String msg, Throwable tr) { lines.add(msg); }
        });
        assertEquals("success", join("room-d"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("room-d")));
        // The debug text has one "Key value" line each, and ChannelName must be directly followed
        // by Sid.
        assertTrue(debugger.printDebugInfo().contains("ChannelName room-d\nSid " + LbsStandIn.sidOf("room-d")));
        assertEquals(LbsStandIn.sidOf("room-d"), debugger.getDebugInfo().get("Sid"));
        List<String> token = new CopyOnWriteArrayList<>();
        debugger.getDeveloperMock().getToken(42L, "room-d", "account", "cert", new IDeveloperMock.CommonCallback<String>() {
            public void onResult(String result) { token.add(result); }
            public void onError(int code) { token.add("error " + code); }
        });
        assertTrue(Engine.await(() -> !token.isEmpty()));
        // The token comes back built from the uid 42 and the channel room-d.
        assertEquals(List.of("token-42-room-d"), token);
        // the token answer has no result code of its own: the frame header's is taken
        engine.lbs.resCodes.put(new Token().uri(), 403);
        token.clear();
        debugger.getDeveloperMock().getToken(42L, "room-d", "account", "cert", new IDeveloperMock.CommonCallback<String>() {
            public void onResult(String result) { token.add(result); }
            public void onError(int code) { token.add("error " + code); }
        });
        assertTrue(Engine.await(() -> !token.isEmpty()));
        // The frame's 403 reaches onError unchanged.
        assertEquals(List.of("error 403"), token);
        debugger.enableDebug(false);
    }

    @Test
    public void logFilesReachTheUploadStandInAndAJoinReportsItsUuid() throws Exception {
        engine = new Engine();
        String today = writeTodaysLogFile();
        // The token answer grants "bfs", and the root path answers the file upload with a file URL
        // and size.
        engine.http.answers.put("/log/getbfstoken", "{\"code\":0,\"data\":{\"bfstoken\":\"bfs\",\"saveday\":3}}");
        engine.http.answers.put("/", "{\"url\":\"http://files.local/x.zip\",\"size\":\"2000\"}");
        List<Integer> codes = new CopyOnWriteArrayList<>();
        ((TraceLogUploader) engine.context.getLogUpLoader()).uploadXlog(codes::add, List.of(today), 2);
        assertTrue(Engine.await(() -> !codes.isEmpty()));
        assertEquals(List.of(0), codes);
        assertTrue(engine.http.received("/").get(0).text().contains("sdk_" + today + ".xlog"));
        // The file report carries the upload URL, and JSON escaping writes each slash as \/, so
        // the expected text is escaped.
        assertTrue(engine.http.received("/log/filereport").get(0).text().contains("http:\\/\\/files.local\\/x.zip"));

        assertEquals("success", join("room-u"));
        assertTrue(Engine.await(() -> !engine.http.received("/log/join").isEmpty()));
        JSONObject joined = new JSONObject(engine.http.received("/log/join").get(0).text());
        assertEquals("room-u", joined.getString("channelName"));
        assertEquals(String.valueOf(LbsStandIn.sidOf("room-u")), joined.getString("sid"));
        // The join log carries the channel, the sid as a string and the LBS IP that was dialled.
        assertEquals("127.0.0.1", joined.getString("medialbs_ip"));
    }

    private int pulls(int flag) {
        // Counts the ClientPullConf requests the LBS server got for one config flag.
        return (int) engine.lbs.received(ClientPullConf.class).stream().filter(c -> c.configFlag == flag).count();
    }

    @Test
    public void configFlagsThreeAndFourAreRefreshedEveryThirtyMinutesAndFlagOneOnlyAtTheStart() throws Exception {
        engine = new Engine();
        // At start each of flags 1, 3 and 4 is pulled once.
        assertTrue(Engine.await(() -> pulls(1) == 1 && pulls(3) == 1 && pulls(4) == 1));
        // After 29 one-minute steps the clock stands just short of 30 minutes. The sleeps give any
        // early pull time to reach the server before counting.
        for (int minute = 1; minute < 30; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertEquals(List.of(1, 1, 1), List.of(pulls(1), pulls(3), pulls(4)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The thirtieth minute brings one more pull of flags 3 and 4, while flag 1 stays at a
        // single pull.
        assertTrue(Engine.await(() -> pulls(3) == 2 && pulls(4) == 2));
        assertEquals(1, pulls(1));
    }

    @Test
    public void httpConfigFallbackTriesTheBackupUrlOnceAndCachesWhatAnswers() throws Exception {
        engine = new Engine();
        ApolloConfig apollo = (ApolloConfig) engine.context.getApolloConfig();
        // A HashMap copy rather than the immutable Map.of; the three fetchers below share it.
        Map<String, String> params = new HashMap<>(Map.of("uid", "0", "appid", "test-app", "countrycode", "cn"));
        String url = engine.http.url();
        engine.http.answers.put("/failing", "{\"code\":500}");
        // /failing answers code 500, and /answering answers code 200 with configData for flag 5.
        engine.http.answers.put("/answering", "{\"code\":200,\"data\":{\"configData\":\"flag five\"}}");
        // Three cases of primary then backup URL: primary fails and backup answers, primary
        // answers, and both fail.
        String[][] primaryAndBackup = {{"/failing", "/answering"}, {"/answering", "/failing"}, {"/failing", "/failing"}};
        for (String[] urls : primaryAndBackup) {
            ApolloConfig.HttpConfigFetcher fetcher = apollo.new HttpConfigFetcher(false, (short) 5, params);
            fetcher.httpUrl = url + urls[0];
            fetcher.backUrl = url + urls[1];
            // The requests are read right after the loop with no waiting, so each fetchConfig
            // finishes its HTTP calls before returning.
            fetcher.fetchConfig();
        }
        List<String> asked = new ArrayList<>();
        for (HttpStandIn.Request r : engine.http.requests) {
            asked.add(r.path);
        }
        // Requests to any other path are dropped.
        asked.removeIf(p -> !p.equals("/failing") && !p.equals("/answering"));
        // Case one asks /failing then /answering, case two asks /answering alone, and case three
        // asks /failing twice, so the backup is tried once and only after a failure.
        assertEquals(List.of("/failing", "/answering", "/answering", "/failing", "/failing"), asked);
        // The failing third case leaves in place the value cached from an earlier answer.
        assertEquals("flag five", apollo.getConfigByKey((short) 5));
    }

    @Test
    public void reportQueueKeepsTheNewest500AndOnlyANetworkFailureWaitsInTheFileCache() throws Exception {
        engine = new Engine();
        // A separate StatisticReporter, not the engine's own, so this test alone controls its
        // queue and handler.
        StatisticReporter reporter = new StatisticReporter(RuntimeEnvironment.getApplication());
        // Posts the report task to the reporter's handler and idles that handler's looper, so one
        // run has finished when runTask returns.
        Runnable runTask = () -> {
            reporter.getHandler().post(reporter.getReportTask());
            shadowOf(reporter.getHandler().getLooper()).idle();
        };
        runTask.run();
        // 501 reports with uids 0 to 500 go in. The queue keeps 500, so uid 0 is dropped and uid 1
        // comes first.
        for (long uid = 0; uid <= 500; uid++) {
            SDKReportInfo info = new SDKReportInfo();
            info.setUid(uid);
            reporter.getReportData().add(info, false);
        }
        assertEquals(500, reporter.getReportData().size());
        assertEquals(1L, reporter.getReportData().getFirst().getUid());
        // Trimmed from the front to the three newest reports, with uids 498, 499 and 500.
        while (reporter.getReportData().size() > 3) {
            reporter.getReportData().remove(0);
        }

        reporter.getReportTask().getReport().setBaseRemoteUrl(engine.http.url());
        String path = "/statsapi/upreport";
        engine.http.answers.put(path, "{\"code\":7}"); // refused: dropped
        // Each run sends the report at the head of the queue; here uid 498 gets code 7 and is not
        // sent again.
        runTask.run();
        engine.http.answers.put(path, "not json"); // network failure: kept in the file cache
        // Uid 499 goes to the file cache, and the next run sends uid 500, which gets code 0.
        runTask.run();
        engine.http.answers.put(path, "{\"code\":0}");
        runTask.run();
        runTask.run(); // the queue is empty: the file cache is sent again
        // The fifth run sends nothing, so after the cached 499 is resent once, neither the queue
        // nor the file cache has more to send.
        runTask.run();
        List<Long> sent = new ArrayList<>();
        for (HttpStandIn.Request r : engine.http.received(path)) {
            sent.add(decode(r).getUid());
        }
        assertEquals(List.of(498L, 499L, 500L, 499L), sent);
        assertTrue(reporter.getReportData().isEmpty());
    }

    private int upload(String date) throws Exception {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        ((TraceLogUploader) engine.context.getLogUpLoader()).uploadXlog(codes::add, List.of(date), 2);
        assertTrue(Engine.await(() -> !codes.isEmpty()));
        // Returns the first result code of one upload of that date's log.
        return codes.get(0);
    }

    @Test
    public void logUploadRetriesTheLocalUrlAndGivesEachFailureItsCode() throws Exception {
        engine = new Engine();
        // the remote log URL comes with config flag 3; the local one is the fallback
        assertTrue(Engine.await(() -> XLogSettings.INSTANCE.getConfig().getRemoteXLogUrl() != null
                && engine.http.url().equals(XLogSettings.INSTANCE.getConfig().getRemoteXLogUrl().getXLogUrl())));
        // The local URL gets its own /local prefix so its requests can be told apart from the
        // remote ones.
        XLogSettings.INSTANCE.getConfig().getLocalXLogUrl().setXLogUrl(engine.http.url() + "/local");
        String today = writeTodaysLogFile();
        Map<String, String> answers = engine.http.answers;
        // The remote token request fails with code 1, while the local token request and the local
        // upload both answer well.
        answers.put("/log/getbfstoken", "{\"code\":1}");
        answers.put("/local/log/getbfstoken", "{\"code\":0,\"data\":{\"bfstoken\":\"bfs\"}}");
        answers.put("/local", "{\"url\":\"http://files.local/x.zip\"}");

        List<Integer> codes = new CopyOnWriteArrayList<>();
        TraceLogUploader uploader = (TraceLogUploader) engine.context.getLogUpLoader();
        uploader.uploadXlog(codes::add, List.of(today), 2);
        uploader.uploadXlog(codes::add, List.of(today), 2);
        // The codes come as 5 then 0, and each token path is asked exactly once, so after the
        // failure on the remote URL the local one is used.
        assertTrue(Engine.await(() -> codes.size() == 2));
        assertEquals(List.of(5, 0), codes);
        assertEquals(1, engine.http.received("/log/getbfstoken").size());
        assertEquals(1, engine.http.received("/local/log/getbfstoken").size());

        assertEquals(3, upload("19990101")); // no log file of that day
        answers.put("/local", "{}");
        assertEquals(4, upload(today)); // the upload answer names no file url
        answers.put("/local/log/getbfstoken", "{\"code\":0,\"data\":{}}");
        // A token answer whose data lacks bfstoken gives code 2.
        assertEquals(2, upload(today));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the upload ends with code 1.
        assertEquals(1, upload(today));
        XLogSettings.INSTANCE.getConfig().setEnable(false);
        // Disabling xlog gives code 6; this case comes last because the setting is not turned back
        // on.
        assertEquals(6, upload(today));
    }
}
