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

    public LbsResponseHandler(BaseLbsLinkManager lbsLinkManager, long j, List list) {
        this.manager = lbsLinkManager;
        this.startTime = j;
        this.pending = list;
    }

    public void onLbsResponse(int i, byte[] bArr) {
        JSONObject jSONObject;
        if (i == 200 && bArr != null && bArr.length > 0) {
            String str = new String(bArr, Charset.forName("UTF-8"));
            BaseLbsLinkManager baseLbsLinkManager = this.manager;
            if (baseLbsLinkManager != null) {
                JSONObject jSONObject2 = null;
                try {
                    byte[] decode = Base64.decode(str.trim(), 0);
                    byte[] bytes = "AES_KEY_16_BYTES".getBytes();
                    byte[] bArr2 = null;
                    Cipher instance = null;
                    try {
                        instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    if (instance != null) {
                        SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
                        try {
                            IvParameterSpec ivParameterSpec = new IvParameterSpec("1234567890123456".getBytes("ASCII"));
                            instance.init(2, secretKeySpec, ivParameterSpec);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        try {
                            bArr2 = instance.doFinal(decode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (bArr2 != null) {
                        String str3 = new String(bArr2);
                        Log.d("tobsdk-net-lbs", "getJsonObjectFormCryptContent --> " + str3);
                        jSONObject2 = new JSONObject(str3);
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                jSONObject = jSONObject2;
                if (jSONObject != null) {
                    JSONArray optJSONArray = jSONObject.optJSONArray("ip_list");
                    if (optJSONArray != null) {
                        ArrayList arrayList = new ArrayList();
                        for (int i2 = 0; i2 < optJSONArray.length(); i2++) {
                            JSONObject optJSONObject = optJSONArray.optJSONObject(i2);
                            String optString = optJSONObject.optString("ip");
                            int optInt = optJSONObject.optInt("port");
                            try {
                                InetAddress byName = InetAddress.getByName(optString);
                                arrayList.add(new InetSocketAddress(byName, optInt));
                            } catch (Exception e6) {
                                e6.printStackTrace();
                            }
                        }
                        if (!arrayList.isEmpty()) {
                            BaseLbsLinkManager baseLbsLinkManager2 = this.manager;
                            long elapsedRealtime = SystemClock.elapsedRealtime() - this.startTime;
                            BaseLbsLinkManager.LinkState linkState = baseLbsLinkManager2.linkState;
                            BaseLbsLinkManager.LinkState linkState2 = linkState;
                            synchronized (linkState) {
                                XlogFacade.info("tobsdk-net-lbs", "onGetLbsAddress: " + arrayList);
                                if (linkState2.enabled && !arrayList.isEmpty()) {
                                    linkState2.manager.handler.post(new AddressConnectTask(linkState2, arrayList, elapsedRealtime));
                                }
                            }
                            this.pending.clear();
                        }
                    }
                    short optInt2 = (short) jSONObject.optInt("url_version");
                    JSONArray optJSONArray2 = jSONObject.optJSONArray("url_list");
                    if (optJSONArray2 != null) {
                        ArrayList arrayList2 = new ArrayList();
                        for (int i3 = 0; i3 < optJSONArray2.length(); i3++) {
                            String optString2 = optJSONArray2.optString(i3);
                            if (!TextUtils.isEmpty(optString2)) {
                                arrayList2.add(optString2);
                            }
                        }
                        if (!arrayList2.isEmpty() && arrayList2.size() <= 30) {
                            this.manager.cache.saveLbsIpUrl(optInt2, arrayList2);
                        }
                    }
                    short optInt3 = (short) jSONObject.optInt("proxy_version");
                    JSONArray optJSONArray3 = jSONObject.optJSONArray("proxy_list");
                    if (optJSONArray3 != null) {
                        ArrayList arrayList3 = new ArrayList();
                        for (int i4 = 0; i4 < optJSONArray3.length(); i4++) {
                            JSONObject optJSONObject2 = optJSONArray3.optJSONObject(i4);
                            String optString3 = optJSONObject2.optString("ip");
                            int optInt4 = optJSONObject2.optInt("port");
                            try {
                                InetAddress byName2 = InetAddress.getByName(optString3);
                                arrayList3.add(new InetSocketAddress(byName2, optInt4));
                            } catch (Exception e7) {
                                e7.printStackTrace();
                            }
                        }
                        if (optInt3 > 0 && !arrayList3.isEmpty()) {
                            this.manager.cache.saveDropboxLbsProxys(optInt3, arrayList3);
                        }
                    }
                }
            } else {
                throw null;
            }
        }
        if (!this.pending.isEmpty()) {
            BaseLbsLinkManager.connectAddresses(this.manager, this.pending);
        }
    }
}
