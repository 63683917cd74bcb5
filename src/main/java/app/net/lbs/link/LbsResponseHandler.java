/*
 * Handles the HTTP answer to an LBS address fetch. A 200 response with a body is treated as Base64
 * text, decrypted with AES/CBC/PKCS5Padding using the fixed key and IV below, and parsed as JSON.
 * Its ip_list becomes socket addresses that are handed to an AddressConnectTask on the manager's
 * handler if the link state is enabled. Its url_list and proxy_list are stored in the manager's
 * cache with their versions. The pending fallback addresses are cleared only when ip_list yields
 * at least one address; otherwise they are passed to connectAddresses at the end.
 */
package app.net.lbs.link;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.bigo.opensdk.utils.Log;

import app.log.XlogFacade;
import app.protocol.http.HttpExecutors.FetchCallback;

public class LbsResponseHandler implements FetchCallback {
    public final BaseLbsLinkManager manager;
    public final List pending;
    public final long startTime;

    public LbsResponseHandler(BaseLbsLinkManager manager, long startTime, List pending) {
        this.manager = manager;
        this.startTime = startTime;
        this.pending = pending;
    }

    /**
     * A non-200 code, a null body or an empty body skips all parsing and goes straight to the
     * pending fallback.
     */
    public void onLbsResponse(int responseCode, byte[] body) {
        if (responseCode == 200 && body != null && body.length > 0) {
            String str = new String(body, Charset.forName("UTF-8"));
            if (this.manager != null) {
                JSONObject json = null;
                try {
                    // Flag 0 is Base64.DEFAULT. Surrounding whitespace is trimmed first.
                    byte[] decode = Base64.decode(str.trim(), 0);
                    byte[] bytes = "AES_KEY_16_BYTES".getBytes();
                    byte[] bArr2 = null;
                    Cipher instance = null;
                    // Each crypto step catches its own failure. If any step fails, bArr2 and json
                    // stay null and only the fallback runs.
                    try {
                        instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (instance != null) {
                        SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
                        try {
                            IvParameterSpec ivParameterSpec = new IvParameterSpec("1234567890123456".getBytes("ASCII"));
                            // Mode 2 is Cipher.DECRYPT_MODE.
                            instance.init(2, secretKeySpec, ivParameterSpec);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            bArr2 = instance.doFinal(decode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (bArr2 != null) {
                        // The decrypted bytes are decoded with the platform default charset. A
                        // JSON parse error is caught by the outer catch and leaves json null.
                        String plainText = new String(bArr2);
                        Log.d("tobsdk-net-lbs", "getJsonObjectFormCryptContent --> " + plainText);
                        json = new JSONObject(plainText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    JSONArray ipList = json.optJSONArray("ip_list");
                    if (ipList != null) {
                        ArrayList addresses = new ArrayList();
                        // An entry whose ip fails to resolve is skipped, and a missing port reads
                        // as 0 through optInt.
                        for (int i = 0; i < ipList.length(); i++) {
                            JSONObject item = ipList.optJSONObject(i);
                            String ip = item.optString("ip");
                            int port = item.optInt("port");
                            try {
                                InetAddress address = InetAddress.getByName(ip);
                                addresses.add(new InetSocketAddress(address, port));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!addresses.isEmpty()) {
                            long resolveCost = SystemClock.elapsedRealtime() - this.startTime;
                            BaseLbsLinkManager.LinkState linkState = this.manager.linkState;
                            synchronized (linkState) {
                                XlogFacade.info("tobsdk-net-lbs", "onGetLbsAddress: " + addresses);
                                // The enabled flag is checked, and the task posted, while the link
                                // state's lock is held.
                                if (linkState.enabled && !addresses.isEmpty()) {
                                    linkState.manager.handler.post(new AddressConnectTask(linkState, addresses, resolveCost));
                                }
                            }
                            // Pending is cleared even when the link state is disabled, so the
                            // fallback is not used once the server has supplied addresses.
                            this.pending.clear();
                        }
                    }
                    // A missing url_version reads as 0, and the short cast truncates larger
                    // values.
                    short urlVersion = (short) json.optInt("url_version");
                    JSONArray urlList = json.optJSONArray("url_list");
                    if (urlList != null) {
                        ArrayList urls = new ArrayList();
                        for (int i = 0; i < urlList.length(); i++) {
                            String url = urlList.optString(i);
                            if (!TextUtils.isEmpty(url)) {
                                urls.add(url);
                            }
                        }
                        // The URL list is stored only when it has between 1 and 30 non-empty
                        // entries, even if its version is 0.
                        if (!urls.isEmpty() && urls.size() <= 30) {
                            this.manager.cache.saveLbsIpUrl(urlVersion, urls);
                        }
                    }
                    short proxyVersion = (short) json.optInt("proxy_version");
                    JSONArray proxyList = json.optJSONArray("proxy_list");
                    if (proxyList != null) {
                        ArrayList proxies = new ArrayList();
                        for (int i = 0; i < proxyList.length(); i++) {
                            JSONObject item = proxyList.optJSONObject(i);
                            String ip = item.optString("ip");
                            int port = item.optInt("port");
                            try {
                                InetAddress address = InetAddress.getByName(ip);
                                proxies.add(new InetSocketAddress(address, port));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Proxies are stored only with a positive version. After the short cast, a
                        // proxy_version of 40000 becomes -25536, so that list is skipped.
                        if (proxyVersion > 0 && !proxies.isEmpty()) {
                            this.manager.cache.saveDropboxLbsProxys(proxyVersion, proxies);
                        }
                    }
                }
            } else {
                throw null;
            }
        }
        // This fallback also runs when decryption or parsing failed, or when no ip_list entry
        // resolved.
        if (!this.pending.isEmpty()) {
            BaseLbsLinkManager.connectAddresses(this.manager, this.pending);
        }
    }
}
