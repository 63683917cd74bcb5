/*
 * Converts a per-level ratio table for earphone and loudspeaker between an int array and two
 * sparse maps, and keeps the serialized maps in LorlaTorData under "volume_info". Both public
 * methods take the block size from SdkConfig's mode: engine slots [0, mode) hold earphone values,
 * [mode, 2*mode) loudspeaker values, and -1 marks an unset slot. LorlaTorData must be initialized
 * first, since inst throws otherwise.
 */
package com.ralbevan.mobile.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.log2.Logger;
import app.media.util.SdkConfig;

public class LorlaTorDataVolInfo implements Serializable {
	public static final long serialVersionUID = 1L;
	
	public transient boolean debug = false;

	public LorlaTorDataVolInfo() {
		earphoneMap = new HashMap<Integer, Integer>();
		loudspeakerMap = new HashMap<Integer, Integer>();
	}
	
	public HashMap<Integer, Integer> earphoneMap;
	public HashMap<Integer, Integer> loudspeakerMap;

	/**
	 * Keys are slot numbers relative to offset. Each gap takes the nearest set value above it, and
	 * slots above the highest set one stay -1; for mode 4 and map {1:30, 3:50}, [-1,30,-1,50]
	 * becomes [30,30,50,50].
	 */
	private void convertMap2Array(HashMap<Integer, Integer> map, int[] array, int offset, int count) {
		int nr = -1;
		if (debug) Logger.logInfo("yy-audio", "--load---");
		Iterator<?> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			array[(int) entry.getKey() + offset] = (int) entry.getValue();
			
			if (debug) Logger.logInfo("yy-audio", "key=" + entry.getKey() + ",value=" + entry.getValue());
		}
		// fill gaps backwards with the next known ratio
		for (int i = offset + count - 1; i >= offset; --i) {
			if (array[i] != -1) {
				nr = array[i];
			} else {
				if (nr != -1)
					array[i] = nr;
			}
		}
		
		if (debug) {
			for (int i = offset; i < offset + count; ++i) {
				Logger.logInfo("yy-audio", "i=" + i + ",ratio=" + array[i]);
			}
		}
	}
	
	/**
	 * Walking down, a slot becomes a map entry only if it is the topmost set slot or lower than
	 * the last kept value; every other slot below is overwritten with the last kept value. So
	 * [30,30,50,50] gives {3:50, 1:30}, which convertMap2Array expands back to the same array, and
	 * [60,30,50] gives {2:50, 1:30} and rewrites slot 0 to 30.
	 */
	private void convertArray2Map(HashMap<Integer, Integer> map, int[] array, int offset, int count) {
		int nr = -1;
		// keep only entries where the ratio drops, filling the rest backwards
		for (int i = offset + count - 1; i >= offset; --i) {
			if (nr == -1) {
				if (array[i] != -1) {
					nr = array[i];
					map.put(i - offset, array[i]);
				}
			} else {
				if (array[i] != -1 && array[i] < nr) {
					map.put(i - offset, array[i]);
					nr = array[i];
				} else {
					array[i] = nr;
				}
			}
		}
		
		if (debug) {
			Logger.logInfo("yy-audio", "--save---");
			for (int i = offset; i < offset + count; ++i) {
				Logger.logInfo("yy-audio", "i=" + i + ",ratio=" + array[i]);
			}
			
			Iterator<?> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Logger.logInfo("yy-audio", "key=" + entry.getKey() + ",value=" + entry.getValue());
			}
		}
	}

	public void loadObject(int[] engine) {
		try {
			SdkConfig m = SdkConfig.getInstance();
			int mode = m.mode;
			// Reset so slots absent from the stored maps read as unset.
			for (int i = 0; i < engine.length; ++i)
				engine[i] = -1;
			
			byte[] data = LorlaTorData.inst().get("volume_info");
			if (data != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				ObjectInputStream is = new ObjectInputStream(bis);
				
				LorlaTorDataVolInfo config = (LorlaTorDataVolInfo) is.readObject();
				// Merges into this object's existing maps, so entries from an earlier load survive
				// unless overwritten.
				this.earphoneMap.putAll(config.earphoneMap);
				this.loudspeakerMap.putAll(config.loudspeakerMap);
				is.close();
				bis.close();

				convertMap2Array(earphoneMap, engine, 0, mode);
				convertMap2Array(loudspeakerMap, engine, mode, mode);
			}

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void saveObject(int[] engine) {
		try {
			SdkConfig m = SdkConfig.getInstance();
			int mode = m.mode;
			
			// Cleared so the saved maps reflect only this array.
			earphoneMap.clear();
			loudspeakerMap.clear();
			convertArray2Map(earphoneMap, engine, 0, mode);
			convertArray2Map(loudspeakerMap, engine, mode, mode);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(this);
			byte[] data = bos.toByteArray();
			os.close();
			bos.close();
			
			// Stored only in memory; it reaches disk when LorlaTorData saves.
			LorlaTorData.inst().put("volume_info", data);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
