/*
 * Keeps one process-wide set of beautify parameters, split by type into four string maps, and
 * reports them together when any has changed. setParam stores a value and sets dirty when the key
 * is new or its value differs. reportParams flattens all four maps into matching key and value
 * arrays, hands them to the observer's draw-frame callback, and clears dirty. Both methods lock
 * the instance, so a report never sees a map half updated.
 */
package app.beautify;

import com.ralbevan.mobile.beautifysdk.BIGOBeautify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.audio.BeautifyService.DrawFrameListener;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;

public class BeautifyConfig {
    // parameters
    public static final String touchParamKeys[] = {"touchSmoothStrength", "whitenStrength", "filterType", "filterStrength", "stickerType", "faceStrength", "eyeStrength"};

    public Map<String, String> strengthParams;
    public Map<String, String> filterParams;
    public Map<String, String> stickerParams;
    public Map<String, String> faceParams;

    // report frame info
    public static final String frameInfoKeys[] = {"imgFormat", "rotation", "width", "height", "venusEnabled", "bvtResult", "inImgLength", "outImgLength"};

    // to report
    public static final String transformKeys[] = {"toYuv", "toRender", "transData", "getOutData"};

    // filter texture
    public static final String filterLoadKeys[] = {"filterTextureLoad"};

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile BeautifyConfig instance;
    /**
     * Set by setParam and cleared only by reportParams, so each change is reported at most once.
     */
    public boolean dirty;

    public BeautifyConfig() {
        strengthParams = new HashMap<String, String>();
        filterParams = new HashMap<String, String>();
        stickerParams = new HashMap<String, String>();
        faceParams = new HashMap<String, String>();
        dirty = false;
    }

    public static BeautifyConfig getInstance() {
        if (instance == null) {
            synchronized( BeautifyConfig.class ) {
                if (null == instance) {
                    instance = new BeautifyConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Type 0 is strength, 1 filter, 2 sticker and 3 face; any other type returns without storing
     * anything. For example, setting "whitenStrength" to "50" twice marks dirty the first time and
     * leaves it unchanged the second.
     */
    public void setParam(int type, String key, String value) {
        synchronized(this) {
            Map paramMap;
            switch (type) {
                case 3:
                    paramMap = faceParams;
                    break;
                case 1:
                    paramMap = filterParams;
                    break;
                case 2:
                    paramMap = stickerParams;
                    break;
                case 0:
                    paramMap = strengthParams;
                    break;
                default:
                    return;
            }

            if (null != paramMap) {
                String oldValue = (String)paramMap.put(key, value);
                if (null == oldValue) {
                    dirty = true;
                } else {
                    // The OR keeps a change that is still waiting to be reported, even when this
                    // write repeats the stored value.
                    dirty = dirty || !oldValue.equals(value);
                }
            }
        }
    }

    public void reportParams(BIGOBeautify.Observer observer) {
        synchronized(this) {
            if (dirty) {
                // One array slot per entry, filled in the order strength, filter, sticker, face.
                // For example, 2 strength keys and 1 filter key give 3 entries with the strength
                // pairs first. A key set in two maps appears twice.
                String[] keys = new String[strengthParams.size() + filterParams.size() + stickerParams.size() + faceParams.size()];
                String[] values = new String[keys.length];
                int i=0;
                for (Map.Entry<String, String> e: strengthParams.entrySet()) {
                    keys[i] = e.getKey();
                    values[i] = e.getValue();
                    i++;
                }
                for (Map.Entry<String, String> e: filterParams.entrySet()) {
                    keys[i] = e.getKey();
                    values[i] = e.getValue();
                    i++;
                }
                for (Map.Entry<String, String> e: stickerParams.entrySet()) {
                    keys[i] = e.getKey();
                    values[i] = e.getValue();
                    i++;
                }
                for (Map.Entry<String, String> e: faceParams.entrySet()) {
                    keys[i] = e.getKey();
                    values[i] = e.getValue();
                    i++;
                }
                // The observer must be a DrawFrameListener, or this throws ClassCastException.
                BigoBeautifyDrawFrameCallback callback = ((DrawFrameListener)observer).callback;
                if (callback!=null){
                    callback.getBeautifyReportInfo(keys, values);
                }
                // dirty is cleared even when the callback is null, so those changes are not
                // reported until another change sets it again.
                dirty = false;
            }
        }
    }
}
