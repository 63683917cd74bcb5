/*
 * Turns system audio broadcasts into calls on a single listener: volume changes, headset plug
 * events and audio becoming noisy. The observer owns the AudioManager and the listener. Its
 * receiver reaches both through a weak reference, so a broadcast is ignored once the observer is
 * gone or while no listener is set. setVolumeChangeListener replaces any previous listener.
 */
package sg.bigo.opensdk.stat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import java.lang.ref.WeakReference

class AudioManagerObserver(val context: Context) {
    var registered = false
    var volumeReceiver: VolumeBroadcastReceiver? = null
    private var volumeChangeListener: VolumeChangeListener? = null
    private val audioManager: AudioManager =
            context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * All three callbacks are made from onReceive, on whatever thread the receiver is registered
     * to run on.
     */
    interface VolumeChangeListener {
        fun onVolumeChanged(streamType: Int, volume: Int, max: Int)
        fun onHeadSetConnected(isConnected: Boolean)
        fun onAudioPlayTypeChanged(newPlayType: Byte)
    }

    class VolumeBroadcastReceiver(volumeChangeObserver: AudioManagerObserver) : BroadcastReceiver() {
        /**
         * Weak so that a registered receiver does not keep the observer and its context alive.
         */
        private val observerRef = WeakReference(volumeChangeObserver)

        override fun onReceive(context: Context, intent: Intent) {
            // the volume action and extras are hidden framework constants, so they are spelled out here
            if (("android.media.VOLUME_CHANGED_ACTION" == intent.action)
                    && (intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE"))) {
                val volumeChangeObserver = observerRef.get()
                val volumeChangeListener = volumeChangeObserver?.volumeChangeListener
                if ((volumeChangeObserver != null) && (volumeChangeListener != null)) {
                    // A missing stream type becomes -1, and that same value is passed to
                    // getStreamMaxVolume to get the max argument.
                    val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE",
                            -1)
                    val newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
                    volumeChangeListener.onVolumeChanged(streamType, newVolume,
                            volumeChangeObserver.audioManager.getStreamMaxVolume(streamType))
                }
            } else if ((Intent.ACTION_HEADSET_PLUG == intent.action) && (intent.hasExtra("state"))) {
                val volumeChangeObserver = observerRef.get()
                val volumeChangeListener = volumeChangeObserver?.volumeChangeListener
                if ((volumeChangeObserver != null) && (volumeChangeListener != null)) {
                    // Only state 1 counts as connected; 0, a missing value or any other value
                    // reports a disconnect.
                    val isConnected = intent.getIntExtra("state", 0) == 1
                    volumeChangeListener.onHeadSetConnected(isConnected)
                }
            } else if ((AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action)) {
                val volumeChangeObserver = observerRef.get()
                val volumeChangeListener = volumeChangeObserver?.volumeChangeListener
                if (volumeChangeObserver != null && volumeChangeListener != null) {
                    // Checked in the order speakerphone, wired headset, Bluetooth A2DP, so with
                    // speaker and headset both on the result is 1; none of them gives 0.
                    var playtype: Byte = 0// 正常
                    if (volumeChangeObserver.audioManager.isSpeakerphoneOn) {
                        playtype = 1// 免提开
                    } else if (volumeChangeObserver.audioManager.isWiredHeadsetOn) {
                        playtype = 2// 有线连接中
                    } else if (volumeChangeObserver.audioManager.isBluetoothA2dpOn) {
                        playtype = 3// 蓝牙连接
                    }
                    volumeChangeListener.onAudioPlayTypeChanged(playtype)
                }
            }
        }
    }

    fun setVolumeChangeListener(volumeChangeListener: VolumeChangeListener) {
        this.volumeChangeListener = volumeChangeListener
    }
}
