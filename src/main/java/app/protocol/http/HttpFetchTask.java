package app.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.net.lbs.link.LbsResponseHandler;

/**
 * Runnable that GETs url and hands the status and full body to the callback.
 */
public final class HttpFetchTask implements Runnable {
    public final String url;
    public final HttpExecutors.FetchCallback callback;

    public HttpFetchTask(String url, HttpExecutors.FetchCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            // 20 s for connect and 20 s for each read, independent of TimeoutPolicy.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // getInputStream throws for error statuses; the catch below then tells the callback.
            final InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until end of stream; the whole body is held in memory.
            byte[] chunk = new byte[4096];
            int n;
            while ((n = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            final byte[] body = buffer.toByteArray();
            inputStream.close();
            // The callback must be an LbsResponseHandler, the only FetchCallback.
            if (callback != null) {
                LbsResponseHandler responseHandler = (LbsResponseHandler) callback;
                responseHandler.onLbsResponse(responseCode, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a failed fetch reaches the handler as an answer without a body, so it goes on with
            // the addresses it still holds
            if (callback != null) {
                ((LbsResponseHandler) callback).onLbsResponse(-1, null);
            }
        } finally {
            // Runs on both success and failure so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
