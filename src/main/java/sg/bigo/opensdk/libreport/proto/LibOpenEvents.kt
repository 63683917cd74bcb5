/*
 * Wraps a batch of LibOpenEvent records as a protocol message with uri 231938 and a settable
 * sequence number, with three single-byte flags placed before the list in the binary layout.
 * marshall writes the three flags and then the event list, and unmarshall reads them back in the
 * same order, so the two must change together. size adds the 3 flag bytes to the list size that
 * MediaUtil reports. The nested NODE_TYPE and EVENT_ID objects hold constants for an event's
 * nodeType and eventId fields, and EVENT_ID.getName maps an id value back to a label.
 */
package sg.bigo.opensdk.libreport.proto

import app.audio2.MediaUtil
import app.config.protocol.ProtocolMessage
import sg.bigo.opensdk.proto.InvalidProtocolData
import java.nio.ByteBuffer

class LibOpenEvents : ProtocolMessage {

    /**
     * Events are written in list order by MediaUtil.marshallList, with LibOpenEvent as the element
     * class, so the decoder can build each entry through that class.
     */
    var eventList: MutableList<LibOpenEvent> = mutableListOf()

    /**
     * The three flag bytes are copied to and from the buffer as they are; nothing in this class
     * reads their values.
     */
    var flagEventList: Byte = 0
    var flagEvent: Byte = 0
    var flagParam: Byte = 0

    /**
     * Backs seq() and setSeq(); it stays 0 until setSeq is called.
     */
    var seqVal = 0

    override fun uri() = 231938

    override fun seq() = seqVal

    /**
     * The 3 is one byte each for flagEventList, flagEvent and flagParam, which marshall writes
     * ahead of the list.
     */
    override fun size() = 3 + MediaUtil.calcListSize(eventList)

    override fun setSeq(seq: Int) {
        this.seqVal = seq
    }

    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        // With a null buffer nothing is read and the flags and list keep their previous contents.
        bb?.run {
            flagEventList = get()
            flagEvent = get()
            flagParam = get()

            MediaUtil.unmarshallList(this, eventList, LibOpenEvent::class.java)
        }
    }

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.run {
            put(flagEventList)
            put(flagEvent)
            put(flagParam)

            MediaUtil.marshallList(this, eventList, LibOpenEvent::class.java)
        }
        return out
    }

    override fun toString(): String {
        return "PCS_ClientEvents(eventList=$eventList, flagEventList=$flagEventList, flagEvent=$flagEvent, flagParam=$flagParam)"
    }

    /**
     * The only node type defined here is OPEN_SDK with value 2.
     */
    object NODE_TYPE {
        val OPEN_SDK: Byte = 2
    }

    /**
     * Ids are not contiguous: no constant has the value 33, 47, 51 or 52. Each value is unique, so
     * a when over them matches at most one branch.
     */
    object EVENT_ID {
        val JoinChannelComplete: Short = 0.toShort()
        val LeaveChannel: Short = 1.toShort()
        val NetworkChangeEvent: Short = 2.toShort()

        val SetBeautifyBigEye: Short = 3.toShort()
        val SetBeautifyWhiteSkin: Short = 4.toShort()
        val SetBeautifySmoothSkin: Short = 5.toShort()
        val SetBeautifyThinFace: Short = 6.toShort()
        val BacakGroundChange: Short = 7.toShort()

        val EnableSpeakerphone: Short = 8.toShort()
        val SwitchCamera: Short = 9.toShort()

        val RENEW_TOKEN: Short = 10.toShort()
        val MIC_INFO: Short = 11.toShort()
        val SetClientRole: Short = 12.toShort()
        val LiveTranscoding: Short = 13.toShort()
        val PublishStreamUrl: Short = 14.toShort()
        val EnableCustomVideoCapture: Short = 15.toShort()
        val SwitchRoomType: Short = 16.toShort()
        val KickUser: Short = 17.toShort()

        val AttachRendererView: Short = 18.toShort()
        val SDK_ERROR: Short = 19.toShort()
        val EnableLocalAudio: Short = 20.toShort()
        val MuteLocalAudioStream: Short = 21.toShort()
        val SetAllVideoMaxEncodeParams: Short = 22.toShort()
        val AudioFocusChange: Short = 23.toShort()
        val StartAudioMixing: Short = 24.toShort()
        val StopAudioMixing: Short = 25.toShort()
        val PauseAudioMixing: Short = 26.toShort()
        val ResumeAudioMixing: Short = 27.toShort()
        val AdjustPlaybackSignalVolume: Short = 28.toShort()
        val SetAppConfig: Short = 29.toShort()
        val SetMediaSideFlags: Short = 30.toShort()
        val onClientRoleChanged: Short = 31.toShort()
        val onKicked: Short = 32.toShort()
        /**
         * From here on the literals are assigned straight to Short properties instead of going
         * through toShort(); the stored values are the same either way.
         */
        val onRtmpStreamingStateChanged: Short = 34
        val onTranscodingUpdated: Short = 35
        val HeadSetConnect: Short = 36
        val EnableInEarMonitoring: Short = 37
        val JoinPKChannel: Short = 38
        val LeavePKChannel: Short = 39
        val AudioPlayTypeChange: Short = 40
        val onLbsLinkEvent: Short = 41

        val RegetMediaServer: Short = 42
        val BlackFrame: Short = 43
        val SetVideoCaptureOrientation: Short = 44
        val SetVideoWatermark: Short = 45
        val SetupView: Short = 46

        val XlogNodeResultReportEvent: Short = 48
        val UploadXlogByUser: Short = 49
        val JoinUuidEvent: Short = 50
        val ClearFirstVideoFrameFlag: Short = 53

        /**
         * Compares the given id by value against the constants and returns the matching name. For
         * example, getName(24) returns "StartAudioMixing". Any id without a branch, which includes
         * every constant from 41 upward and any value not defined here, returns "unknow".
         */
        fun getName(index: Short): String {
            return when (index) {
                EVENT_ID.JoinChannelComplete -> "JoinChannelComplete"
                EVENT_ID.LeaveChannel -> "LeaveChannel"
                EVENT_ID.NetworkChangeEvent -> "NetworkChangeEvent"
                EVENT_ID.SetBeautifyBigEye -> "SetBeautifyBigEye"
                EVENT_ID.SetBeautifyWhiteSkin -> "SetBeautifyWhiteSkin"
                EVENT_ID.SetBeautifySmoothSkin -> "SetBeautifySmoothSkin"
                EVENT_ID.SetBeautifyThinFace -> "SetBeautifyThinFace"
                EVENT_ID.BacakGroundChange -> "BacakGroundChange"
                EVENT_ID.EnableSpeakerphone -> "EnableSpeakerphone"
                EVENT_ID.SwitchCamera -> "SwitchCamera"
                EVENT_ID.RENEW_TOKEN -> "RENEW_TOKEN"
                EVENT_ID.MIC_INFO -> "MIC_INFO"
                EVENT_ID.SetClientRole -> "SetClientRole"
                EVENT_ID.LiveTranscoding -> "LiveTranscoding"
                EVENT_ID.PublishStreamUrl -> "PublishStreamUrl"
                EVENT_ID.EnableCustomVideoCapture -> "EnableCustomVideoCapture"
                EVENT_ID.SwitchRoomType -> "SwitchRoomType"
                EVENT_ID.KickUser -> "KickUser"
                EVENT_ID.AttachRendererView -> "AttachRendererView"
                EVENT_ID.SDK_ERROR -> "SDK_ERROR"
                EVENT_ID.EnableLocalAudio -> "EnableLocalAudio"
                EVENT_ID.MuteLocalAudioStream -> "MuteLocalAudioStream"
                EVENT_ID.SetAllVideoMaxEncodeParams -> "SetAllVideoMaxEncodeParams"
                EVENT_ID.AudioFocusChange -> "AudioFocusChange"
                EVENT_ID.StartAudioMixing -> "StartAudioMixing"
                EVENT_ID.StopAudioMixing -> "StopAudioMixing"
                EVENT_ID.PauseAudioMixing -> "PauseAudioMixing"
                EVENT_ID.ResumeAudioMixing -> "ResumeAudioMixing"
                EVENT_ID.LeavePKChannel -> "LeavePKChannel"
                EVENT_ID.JoinPKChannel -> "JoinPKChannel"
                EVENT_ID.EnableInEarMonitoring -> "EnableInEarMonitoring"
                EVENT_ID.HeadSetConnect -> "HeadSetConnect"
                EVENT_ID.onTranscodingUpdated -> "onTranscodingUpdated"
                EVENT_ID.onRtmpStreamingStateChanged -> "onRtmpStreamingStateChanged"
                EVENT_ID.onKicked -> "onKicked"
                EVENT_ID.onClientRoleChanged -> "onClientRoleChanged"
                EVENT_ID.SetMediaSideFlags -> "SetMediaSideFlags"
                EVENT_ID.SetAppConfig -> "SetAppConfig"
                EVENT_ID.AdjustPlaybackSignalVolume -> "AdjustPlaybackSignalVolume"

                else -> "unknow"
            }
        }

    }
}
