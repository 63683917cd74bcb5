/*
 * Relays media engine callbacks to a list of registered IAVEngineCallback listeners on the thread
 * of a given Looper, and records many of them as SDKEvent statistics through
 * mAVContext.statisticsManager. Most overrides log, then pass a loop over mCallbacks to
 * runOnApplicationThread, which runs it at once when already on that looper and posts it to
 * mApplicationHandler otherwise. addHandler and removeHandler go through the same path, so a
 * registration change requested from another thread takes effect in order with the deliveries
 * posted around it. In most overrides the statistics event is built and sent on the calling thread
 * right after posting, so it can be recorded before listeners see the callback. Kicked,
 * role-change and RTMP-state events are the exception: they are sent from the application thread
 * after the listeners run, and frame capture is delivered on the calling thread.
 */
package sg.bigo.opensdk.api.impl

import android.os.Handler
import android.os.Looper
import app.log.XlogFacade
import app.stats.event.BaseEvent
import app.stats.event.SDKEvent
import com.ralbevan.mobile.mediasdk.AudioStats
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamErrCode
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamState
import com.ralbevan.mobile.mediasdk.LocalAudioStats
import com.ralbevan.mobile.videosdk.LocalVideoStats
import com.ralbevan.mobile.videosdk.VideoStats
import java.util.Collections
import sg.lorlelia.common.annotation.NonNull
import sg.lorlelia.common.annotation.Nullable
import sg.bigo.opensdk.api.IAVEngineCallback
import sg.bigo.opensdk.api.IAVEngineCallbackEx
import sg.bigo.opensdk.api.struct.ChannelMicUser
import sg.bigo.opensdk.utils.Log

/**
 * The looper decides the thread on which listeners are called; mAVContext supplies
 * statisticsManager, and mediaSdkState for the first-packet events.
 */
class AVEngineCallbackWrapper(@JvmField val mAVContext: AVContext, looper: Looper) : IAVEngineCallbackEx() {
  /**
   * Single calls on this list are synchronized. Its contents are changed only inside tasks run by
   * runOnApplicationThread, and most loops in this class read it from that same thread.
   */
  @JvmField
  var mCallbacks: MutableList<IAVEngineCallback>

  /**
   * Bound to the looper passed to the constructor; it is the only handler used to move work onto
   * the application thread.
   */
  @JvmField
  val mApplicationHandler = Handler(looper)

  /**
   * Compares the current thread's looper with the handler's looper. On a match the task runs
   * synchronously before this returns. Otherwise it is queued and runs later in FIFO order with
   * other posted tasks. A thread with no looper gets null from myLooper, so its tasks are always
   * posted.
   */
  private fun runOnApplicationThread(task: Runnable) {
    if (Looper.myLooper() == mApplicationHandler.looper) {
      task.run()
    } else {
      mApplicationHandler.post(task)
    }
  }

  /**
   * A synchronized wrapper lets callbacks arriving on engine threads read the list while the
   * application thread changes it.
   */
  init {
    mCallbacks = Collections.synchronizedList(
        ArrayList())
  }

  /**
   * Called only from inside a runOnApplicationThread task, so listeners and the event see the same
   * ordering. The event stores enum ordinals, not names, so reordering the constants of either
   * enum changes the recorded numbers.
   */
  private fun reportRtmpStreamState(url: String, state: KMediaRtmpStreamState,
      errCode: KMediaRtmpStreamErrCode) {
    XlogFacade.info(TAG, "onRtmpStreamingStateChanged  url = [" + url + "] state = ["
        + state + "] errCode = [" + errCode + "] ")
    for (cb in mCallbacks) {
      cb.onRtmpStreamingStateChanged(url, state, errCode)
    }
    val statisticsManager = mAVContext.statisticsManager
    val stateOrdinal = state.ordinal
    val errCodeOrdinal = errCode.ordinal
    val event: BaseEvent = SDKEvent(24)
    event.put("url", url)
    event.put("state", stateOrdinal)
    event.put("errCode", errCodeOrdinal)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Runs on the application thread; event 23 is sent only after every listener has returned from
   * onKicked.
   */
  private fun reportKicked() {
    for (cb in mCallbacks) {
      if (cb != null) {
        cb.onKicked()
      }
    }
    mAVContext.statisticsManager.notifyEvent(SDKEvent(23))
  }

  /**
   * Listeners get user exactly as passed, including null; the statistics event records only the
   * two role numbers.
   */
  private fun reportClientRoleChanged(oldRole: Int, newRole: Int,
      @Nullable user: ChannelMicUser?) {
    for (cb in mCallbacks) {
      if (cb != null) {
        cb.onClientRoleChanged(oldRole, newRole, user)
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(22)
    event.put("oldRole", oldRole)
    event.put("newRole", newRole)
    statisticsManager.notifyEvent(event)
  }

  /**
   * The duplicate check runs inside the task, so it sees the list as it is when the task executes.
   * Calling addHandler twice with the same cb leaves one entry. An addHandler followed by
   * removeHandler from a background thread queues both tasks, which run in that order and leave cb
   * unregistered.
   */
  fun addHandler(cb: IAVEngineCallback) {
    runOnApplicationThread {
      if (!mCallbacks.contains(cb)) {
        mCallbacks.add(cb)
      }
    }
  }

  /**
   * remove deletes the first equal entry; addHandler keeps entries unique, so one call removes the
   * listener.
   */
  fun removeHandler(cb: IAVEngineCallback) {
    runOnApplicationThread { mCallbacks.remove(cb) }
  }

  /**
   * The error is logged and recorded on the caller's thread; only the listener loop waits for the
   * application thread.
   */
  override fun onError(errCode: Int) {
    XlogFacade.info(TAG, "onError: $errCode")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onError(errCode)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(0)
    event.put("errCode", errCode)
    statisticsManager.notifyEvent(event)
  }

  override fun onClientRoleChanged(oldRole: Int, newRole: Int,
      @Nullable user: ChannelMicUser?) {
    XlogFacade.info(TAG, "onClientRoleChanged: oldRole $oldRole newRole $newRole")
    runOnApplicationThread { reportClientRoleChanged(oldRole, newRole, user) }
  }

  /**
   * sid, uid and timestamp are read from user on the calling thread, while listeners receive the
   * same user object when the posted task runs.
   */
  override fun onUserJoined(@NonNull user: ChannelMicUser, elapsed: Int) {
    XlogFacade.info(TAG, "markOnUserJoined: uid " + user.uid + " elapsed " + elapsed)
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onUserJoined(user, elapsed)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val sid = user.sid
    val uid = user.uid
    val timestamp = user.timestamp
    val event: BaseEvent = SDKEvent(1)
    event.put("sid", sid)
    event.put("uid", uid)
    event.put("timestamp", timestamp)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Mirrors onUserJoined, with reason in place of elapsed and event 2 instead of 1.
   */
  override fun onUserOffline(@NonNull user: ChannelMicUser, reason: Int) {
    XlogFacade.info(TAG, "markOnUserOffline: uid " + user.uid + " reason " + reason)
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onUserOffline(user, reason)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val sid = user.sid
    val uid = user.uid
    val timestamp = user.timestamp
    val event: BaseEvent = SDKEvent(2)
    event.put("sid", sid)
    event.put("uid", uid)
    event.put("timestamp", timestamp)
    event.put("reason", reason)
    statisticsManager.notifyEvent(event)
  }

  override fun onConnectionStateChanged(state: Int, reason: Int) {
    XlogFacade.info(TAG, "onConnectionStateChanged: state $state reason $reason")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onConnectionStateChanged(state, reason)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(3)
    event.put("state", state)
    event.put("reason", reason)
    statisticsManager.notifyEvent(event)
  }

  /**
   * The token goes to listeners only; event 4 carries no fields, so the token is not recorded.
   */
  override fun onTokenPrivilegeWillExpire(token: String) {
    Log.w(TAG, "onTokenPrivilegeWillExpire: ")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onTokenPrivilegeWillExpire(token)
        }
      }
    }
    mAVContext.statisticsManager.notifyEvent(SDKEvent(4))
  }

  override fun onRequestToken() {
    XlogFacade.info(TAG, "onRequestToken: ")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onRequestToken()
        }
      }
    }
    mAVContext.statisticsManager.notifyEvent(SDKEvent(5))
  }

  /**
   * Listeners only; no statistics event is sent for microphone changes.
   */
  override fun onMicrophoneEnabled(enabled: Boolean) {
    XlogFacade.info(TAG, "onMicrophoneEnabled: enabled $enabled")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onMicrophoneEnabled(enabled)
        }
      }
    }
  }

  /**
   * State 715 only suppresses the log line; listeners still receive every state, including 715.
   */
  override fun onAudioMixingStateChanged(state: Int, errorCode: Int) {
    if (715 != state) {
      XlogFacade.info(TAG,
          "onAudioMixingStateChanged state: $state errorCode :$errorCode")
    }
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onAudioMixingStateChanged(state, errorCode)
        }
      }
    }
  }

  /**
   * Same filtering as onAudioMixingStateChanged: 715 skips the debug log but is still delivered.
   */
  override fun onAudioEffectStateChange(state: Int, soundID: Int, value: Int) {
    if (715 != state) {
      Log.d(TAG,
          "onAudioEffectStateChange() called with: state = [" + state + "], soundID = [" + soundID + "], value = [" + value + "]")
    }
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onAudioEffectStateChange(state, soundID, value)
        }
      }
    }
  }

  /**
   * The arrays are handed to the posted task as received, without copying here; count is passed
   * along and is not checked against the array lengths.
   */
  override fun onAudioVolumeIndication(uids: LongArray, volumes: IntArray,
      vads: IntArray, names: Array<String?>, count: Int) {
    runOnApplicationThread { for (cb in mCallbacks) cb?.onAudioVolumeIndication(uids, volumes, vads, names, count) }
  }

  /**
   * Listeners only; this and the following short relays send no statistics event.
   */
  override fun onActiveSpeaker(uid: Long) {
    runOnApplicationThread { for (cb in mCallbacks) cb?.onActiveSpeaker(uid) }
  }

  override fun onSpeakerChange(uids: LongArray) {
    runOnApplicationThread { for (cb in mCallbacks) cb?.onSpeakerChange(uids) }
  }

  override fun onAudioRecordStart() {
    runOnApplicationThread { for (cb in mCallbacks) cb?.onAudioRecordStart() }
  }

  /**
   * Event 6 records elapsed together with a value read from mediaSdkState at the time of the call.
   */
  override fun onFirstLocalAudioPkgSend(elapsed: Int) {
    XlogFacade.info(TAG, "onFirstLocalAudioPkgSend: elapsed $elapsed")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        cb.onFirstLocalAudioPkgSend(elapsed)
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val localUid = mAVContext.mediaSdkState.startTimeMs
    val event: BaseEvent = SDKEvent(6)
    event.put("uid", localUid)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Same flow as onFirstLocalAudioPkgSend, recorded as event 7.
   */
  override fun onFirstLocalVideoPkgSend(elapsed: Int) {
    XlogFacade.info(TAG, "onFirstLocalVideoPkgSend: elapsed $elapsed")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        cb.onFirstLocalVideoPkgSend(elapsed)
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val localUid = mAVContext.mediaSdkState.startTimeMs
    val event: BaseEvent = SDKEvent(7)
    event.put("uid", localUid)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Event 8 records only uid; no timing value is passed for this callback.
   */
  override fun onFirstRemoteAudioPkgReceived(uid: Long) {
    XlogFacade.info(TAG, "onFirstRemoteAudioPkgReceived: uid $uid")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        cb.onFirstRemoteAudioPkgReceived(uid)
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(8)
    event.put("uid", uid)
    statisticsManager.notifyEvent(event)
  }

  override fun onFirstRemoteVideoPkgReceived(uid: Long) {
    XlogFacade.info(TAG, "onFirstRemoteVideoPkgReceived: uid $uid")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        cb.onFirstRemoteVideoPkgReceived(uid)
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(9)
    event.put("uid", uid)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Not forwarded to listeners; it is only logged and recorded as event 10.
   */
  override fun onFirstLocalAudioFrame(elapsed: Int) {
    XlogFacade.info(TAG, "onFirstLocalAudioFrame: elapsed $elapsed")
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(10)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  override fun onFirstRemoteAudioFrame(uid: Long, elapsed: Int) {
    XlogFacade.info(TAG, "onFirstRemoteAudioFrame: uid $uid elapsed $elapsed")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onFirstRemoteAudioFrame(uid, elapsed)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(11)
    event.put("uid", uid)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Only logged at debug level: no listener call and no event.
   */
  override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
    Log.d(TAG, "onFirstLocalVideoFrame: width $width height $height elapsed $elapsed")
  }

  /**
   * Listeners first (posted), then event 12 with uid and elapsed on the calling thread.
   */
  override fun onFirstRemoteVideoDecoded(uid: Long, elapsed: Int) {
    XlogFacade.info(TAG, "onFirstRemoteVideoDecoded: uid $uid elapsed $elapsed")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onFirstRemoteVideoDecoded(uid, elapsed)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(12)
    event.put("uid", uid)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Width and height go both to listeners and into event 13.
   */
  override fun onFirstRemoteVideoFrame(uid: Long, width: Int, height: Int,
      elapsed: Int) {
    XlogFacade.info(TAG,
        "onFirstRemoteVideoFrame: uid $uid width $width height $height elapsed $elapsed")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onFirstRemoteVideoFrame(uid, width, height, elapsed)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(13)
    event.put("uid", uid)
    event.put("width", width)
    event.put("height", height)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * The muted flag is stored as a boolean field in event 14; onUserMuteVideo uses event 15 the
   * same way.
   */
  override fun onUserMuteAudio(uid: Long, muted: Boolean) {
    XlogFacade.info(TAG, "markOnUserMuteAudio: uid $uid muted $muted")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onUserMuteAudio(uid, muted)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(14)
    event.put("uid", uid)
    event.put("muted", muted)
    statisticsManager.notifyEvent(event)
  }

  override fun onUserMuteVideo(uid: Long, muted: Boolean) {
    XlogFacade.info(TAG, "markOnUserMuteVideo: uid $uid muted $muted")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onUserMuteVideo(uid, muted)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(15)
    event.put("uid", uid)
    event.put("muted", muted)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Only logged; listeners are not told about size or rotation changes here.
   */
  override fun onVideoSizeChanged(uid: Long, width: Int, height: Int,
      rotation: Int) {
    Log.d(TAG,
        "onVideoSizeChanged: uid $uid width $width height $height rotation $rotation")
  }

  /**
   * Only logged; network quality is neither forwarded nor recorded.
   */
  override fun onNetworkQuality(uid: Long, txQuality: Int, rxQuality: Int) {
    Log.d(TAG,
        "onNetworkQuality: uid $uid txQuality $txQuality rxQuality $rxQuality")
  }

  /**
   * Recorded as event 16.
   */
  override fun onFirstRemoteAudioDecoded(uid: Long, elapsed: Int) {
    XlogFacade.info(TAG,
        "onFirstRemoteAudioDecoded: uid $uid elapsed $elapsed")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onFirstRemoteAudioDecoded(uid, elapsed)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(16)
    event.put("uid", uid)
    event.put("elapsed", elapsed)
    statisticsManager.notifyEvent(event)
  }

  /**
   * Listeners only, with no statistics event.
   */
  override fun onLocalVideoStateChanged(localVideoState: Int) {
    XlogFacade.info(TAG, "onLocalVideoStateChanged: localVideoState $localVideoState")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onLocalVideoStateChanged(localVideoState)
        }
      }
    }
  }

  /**
   * Event 17 records the new network type number.
   */
  override fun onNetworkTypeChanged(type: Int) {
    XlogFacade.info(TAG, "onNetworkTypeChanged: type $type")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onNetworkTypeChanged(type)
        }
      }
    }
    val statisticsManager = mAVContext.statisticsManager
    val event: BaseEvent = SDKEvent(17)
    event.put("type", type)
    statisticsManager.notifyEvent(event)
  }

  /**
   * All work, including the event, is deferred to the application thread through reportKicked.
   */
  override fun onKicked() {
    XlogFacade.info(TAG, "onKicked ")
    runOnApplicationThread { reportKicked() }
  }

  /**
   * Listeners get the same map instance; no event is sent for reports.
   */
  override fun onReport(type: Int, report: Map<String, String>) {
    XlogFacade.info(TAG, "onReport: type $report")
    runOnApplicationThread {
      for (cb in mCallbacks) {
        if (cb != null) {
          cb.onReport(type, report)
        }
      }
    }
  }

  /**
   * Proto request and response notices go to listeners only.
   */
  override fun onProtoReq(type: Int, connId: Int) {
    runOnApplicationThread { for (cb in mCallbacks) cb?.onProtoReq(type, connId) }
  }

  override fun onProtoRes(type: Int, success: Boolean) {
    runOnApplicationThread { for (cb in mCallbacks) cb?.onProtoRes(type, success) }
  }

  /**
   * Deferred as a whole so logging, listeners and event 24 all run on the application thread.
   */
  override fun onRtmpStreamingStateChanged(url: String,
      state: KMediaRtmpStreamState, errCode: KMediaRtmpStreamErrCode) {
    runOnApplicationThread { reportRtmpStreamState(url, state, errCode) }
  }

  /**
   * The log line runs inside the task, but event 25 is sent on the calling thread, possibly before
   * that log.
   */
  override fun onTranscodingUpdated() {
    runOnApplicationThread {
      XlogFacade.info(TAG, "onLiveTranscodingInfoUpdated")
      for (cb in mCallbacks) {
        cb.onTranscodingUpdated()
      }
    }
    mAVContext.getStatisticsManager()
        .notifyEvent(SDKEvent(25))
  }

  /**
   * Runs on the calling thread with no posting. It iterates a new ArrayList copied from
   * mCallbacks, so handler changes made on the application thread during this loop do not affect
   * this pass. Listeners receive the caller's data array directly, and this call returns only
   * after every listener has returned.
   */
  override fun onCaptureVideoFrame(data: ByteArray, width: Int, height: Int,
      degree: Int, pixelStride: Int, rowPadding: Int, ts: Long) {
    for (cb in ArrayList(mCallbacks)) {
      cb.onCaptureVideoFrame(data, width, height, degree, pixelStride,
          rowPadding, ts)
    }
  }

  /**
   * Stats objects are passed to listeners as received, with no event recorded; the same holds for
   * the three stats relays below.
   */
  override fun onLocalVideoStats(stats: LocalVideoStats) {
    runOnApplicationThread {
      for (cb in mCallbacks) {
        cb.onLocalVideoStats(stats)
      }
    }
  }

  override fun onLocalAudioStats(stats: LocalAudioStats) {
    runOnApplicationThread {
      for (cb in mCallbacks) {
        cb.onLocalAudioStats(stats)
      }
    }
  }

  /**
   * The stats are logged inside the task, on the application thread.
   */
  override fun onVideoRoomStats(stats: VideoStats) {
    runOnApplicationThread {
      Log.i(TAG, "onVideoRoomStats $stats")
      for (cb in mCallbacks) {
        cb.onVideoRoomStats(stats)
      }
    }
  }

  override fun onAudioRoomStats(stats: AudioStats) {
    runOnApplicationThread {
      Log.i(TAG, "onAudioRoomStats  stats = [$stats] ")
      for (cb in mCallbacks) {
        cb.onAudioRoomStats(stats)
      }
    }
  }

  /**
   * Log and delivery both happen on the application thread; the face count is not recorded as an
   * event.
   */
  override fun onFaceNumGot(faceNum: Int) {
    runOnApplicationThread {
      XlogFacade.info(TAG, "onFaceNumGot $faceNum")
      for (cb in mCallbacks) {
        cb.onFaceNumGot(faceNum)
      }
    }
  }

  /**
   * TAG comes from Constants.getLogTag for this class and is shared by every log call in the
   * class.
   */
  companion object {
    @JvmField
    val TAG = Constants.getLogTag(AVEngineCallbackWrapper::class.java)
  }
}
