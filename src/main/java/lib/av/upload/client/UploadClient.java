package lib.av.upload.client;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import app.audio2.MediaUtil;
import app.log.AsyncXlogLogger;
import xlog.XLogSettings;

/**
 * Uploads the SDK's log files: the files of the log folders that the date filter accepts are
 * zipped and posted as one multipart request to the upload url, with the upload token, the device
 * id, the app id and the days to keep them. The server's answer (a JSON text) goes to the callback.
 */
public final class UploadClient {
    private static final String TAG = "UploadClient";
    /**
     * Every part opens with "--" and this string, and the body ends with "--", this string and
     * "--".
     */
    private static final String BOUNDARY = "----xlog-upload-boundary";

    /**
     * The outcome of one upload: onSuccess with the HTTP code and the server's answer, onFailure
     * with the HTTP code (or -1 when no answer came), a message and the error if there was one.
     */
    public interface ResponseCallback {
        void onSuccess(int code, String result);

        void onFailure(int code, String message, Throwable throwable);
    }

    /**
     * What one upload needs; xlogUrl starts at the log server's default address.
     */
    public static class UploadParams {
        public String token;
        public FileFilter dateFilter;
        public ResponseCallback callback;
        public String deviceId;
        public String appId = "";
        public int expireDay;
        public String xlogUrl = XLogSettings.INSTANCE.getConfig().getLocalXLogUrl().getXLogUrl();
    }

    private UploadClient() {
    }

    /**
     * Runs on the calling thread. With no log file to send, the callback gets onFailure.
     */
    public static void upload(ResponseCallback callback, String deviceId, String appId, int expireDay,
                              String xlogUrl, String token, FileFilter dateFilter) {
        byte[] zip;
        try {
            // The zip is built fully in memory before any connection, so with no files no request
            // is made.
            zip = zipLogFiles(dateFilter);
        } catch (Exception e) {
            callback.onFailure(-1, "zip log files failed", e);
            return;
        }
        if (zip == null) {
            callback.onFailure(-1, "no log file to upload", null);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(xlogUrl).openConnection();
            // The connect wait is at most 10 s, and each read waits at most 30 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            OutputStream out = connection.getOutputStream();
            writeField(out, "token", token);
            writeField(out, "deviceId", deviceId);
            writeField(out, "appId", appId);
            writeField(out, "expireDay", String.valueOf(expireDay));
            // The file part is named after the device id, or xlog.zip when the id is empty.
            String fileName = (TextUtils.isEmpty(deviceId) ? "xlog" : deviceId) + ".zip";
            out.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(zip);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Only 200 counts as success; any other code, 2xx included, goes to onFailure.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                callback.onSuccess(code, readAll(connection.getInputStream()));
            } else {
                callback.onFailure(code, connection.getResponseMessage(), null);
            }
        } catch (Exception e) {
            // toString keeps the exception's class name in the message; -1 marks that no HTTP code
            // was read.
            callback.onFailure(-1, e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null when no folder holds a file that the filter accepts.
     */
    private static byte[] zipLogFiles(FileFilter dateFilter) throws Exception {
        List<File> files = new ArrayList<>();
        // The external folder is read first, then the internal one. A folder with an empty path is
        // skipped, and listFiles gives null for a folder that is missing.
        for (String dir : new String[]{AsyncXlogLogger.externalLogDir, AsyncXlogLogger.internalLogDir}) {
            if (TextUtils.isEmpty(dir)) {
                continue;
            }
            File[] found = new File(dir).listFiles(dateFilter);
            if (found != null) {
                for (File file : found) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
        }
        if (files.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(bytes)) {
            for (File file : files) {
                // Each entry is prefixed with its folder's name, so the zip groups files by
                // folder.
                MediaUtil.compressFile(file, zipOut, file.getParentFile().getName() + "/", TAG, dateFilter);
            }
        }
        return bytes.toByteArray();
    }

    private static void writeField(OutputStream out, String name, String value) throws Exception {
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read;
        while ((read = in.read(buf)) != -1) {
            bytes.write(buf, 0, read);
        }
        in.close();
        // The whole body is read into memory and decoded as UTF-8.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
