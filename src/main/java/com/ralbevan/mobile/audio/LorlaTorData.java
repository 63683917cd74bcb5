/*
 * Keeps one process-wide map of named byte arrays and persists it as a single Java-serialized
 * object in FILE_NAME under SdkEnvironment.configOutputDir. init builds the instance and merges
 * the file's map into it, inst hands it out and throws until init has run, and release writes the
 * map back. put, get, load and save all lock on the instance.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;

import com.ralbevan.mobile.util.SdkEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import app.log2.Logger;
import app.media.util.SystemUtils;

/**
 * used to store data into disk
 * save & load interface state across app restart
 */
public final class LorlaTorData implements Serializable {
	public static final long serialVersionUID = 1L;

	public static final String FILE_NAME = "polly_config";

	/**
	 * Set by init; release saves it but leaves it set, so inst keeps working afterwards.
	 */
	public transient static LorlaTorData sInstance;

    /**
     * Transient, so save writes only mMap and a deserialized copy has a null context.
     */
    public transient Context mContext;

	public HashMap<String, byte[]> mMap;

	public LorlaTorData(Context context) {
        this.mContext = context;
		mMap = new HashMap<String, byte[]>();
	}

	public static void init(Context context) {
		// A second init replaces the instance, dropping anything put into the old one since its
		// last save.
		sInstance = new LorlaTorData(context);
		sInstance.load();
        Logger.logInfo("yy-audio", "[sdkdata]## init & load ##");
	}

	public static void release() {
		if (sInstance != null) {
			sInstance.save();
            Logger.logInfo("yy-audio", "[sdkdata]## save & released ##");
		}
	}

	public static LorlaTorData inst() {
		if (sInstance == null) {
			throw new IllegalStateException("LorlaTorData is not inited!");
		}
		return sInstance;
	}

	public synchronized void put(String key, byte[] value) {
		mMap.put(key, value);
	}

	public synchronized byte[] get(String key) {
		return mMap.get(key);
	}

	/**
	 * load saved data from file
	 */
	public synchronized void load() {
		// if file not exists, will not create
        ObjectInputStream is = null;
		try {
            byte[] data = SystemUtils.readFileBytes(new File(SdkEnvironment.configOutputDir, FILE_NAME));
            if(data != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                is = new ObjectInputStream(bis);
                LorlaTorData config = (LorlaTorData) is.readObject();

                // Merges rather than replaces: keys already in memory are overwritten by the
                // file's values and the rest are kept. A missing file yields null data and leaves
                // the map unchanged, and any read or cast error is logged and also leaves it
                // unchanged.
                mMap.putAll(config.mMap);
            }
		} catch (IOException e) {
			Logger.logErrorWithThrowable("yy-biz", "LorlaTorData load failed", e);
		} catch (Exception e) {
			Logger.logErrorWithThrowable("yy-biz", "LorlaTorData unknown error when loading", e);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.logWarnWithThrowable("yy-biz", "close LorlaTorData input stream failed", e);
				}
			}
		}
	}

	//save LorlaTorData objects to file
	public synchronized void save() {
        ObjectOutputStream os = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bos);
			os.writeObject(this);
			os.flush();
            byte[] data = bos.toByteArray();
            SystemUtils.writeFileBytes(new File(SdkEnvironment.configOutputDir, FILE_NAME), data);
		} catch (IOException e) {
			// Failures are only logged at debug level and not rethrown, so release gives its
			// caller no sign that nothing was written.
			Logger.logDebug("yy-biz", "LorlaTorData not found when saving");
		} finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.logWarn("yy-biz", "close LorlaTorData output stream failed");
				}
			}
		}
	}

}
