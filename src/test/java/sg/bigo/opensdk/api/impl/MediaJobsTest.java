package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import app.audio.AudioEngineImpl;
import app.audio.EmptyVideoService;
import app.audio.SwitchableVideoService;
import app.audio.VideoService;
import app.device.CameraIds;
import app.pcs.proto.MicOrderUserInfo;
import app.sdk.VideoSdkHolder;
import com.ralbevan.mobile.videosdk.YYVideo;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import standin.ShadowYYMediaJniProxy;
import standin.ShadowYYVideoJniProxy;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private Engine engine;
    /**
     * Both lists are static fields of the shadow proxies, so they outlive a single test; join
     * empties them once the join has finished.
     */
    private final List<String> audioCalls = ShadowYYMediaJniProxy.calls;
    private final List<String> videoCalls = ShadowYYVideoJniProxy.calls;

    @Before
    public void start() throws Exception {
        // a front camera 0 and a back camera 1, read afresh by the video service
        CameraIds.cameraInfoLoaded = false;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Created only after both cameras are registered, so the camera list the video service
        // reads includes them.
        engine = new Engine();
        MicOrderUserInfo mic = new MicOrderUserInfo();
        mic.uid = 7L;
        // Uid 7 on seat 1 comes back in the join answer, so 7 is a mic user in every test here and
        // shows up in the set_seat_uids calls below.
        engine.lbs.micUsers.put((short) 1, mic);
        join("room-1");
    }

    @After
    public void stop() throws Exception {
        engine.close();
    }

    private void join(String channelName) throws InterruptedException {
        ChannelJobsTest.Join join = new ChannelJobsTest.Join();
        engine.context.getChannelManager().joinChannel("token", channelName, 42L, "", join);
        // Join.got fills from the callback, so the test waits until it is non-empty and then
        // requires exactly "success"; a failed or missing join fails setup.
        assertTrue(Engine.await(() -> !join.got.isEmpty()));
        assertEquals(List.of("success"), join.got);
        // Cleared after the join so the join's own media calls are not part of the lists the tests
        // compare.
        audioCalls.clear();
        videoCalls.clear();
    }

    private VideoService videoService() {
        // The switchable service delegates to currentService; tests unwrap it to read state the
        // managers leave on the standard service.
        return (VideoService) ((SwitchableVideoService) engine.context.getVideoService()).currentService;
    }

    @Test
    public void audioControlsReachTheMediaEngineWithTheirValuesAndWhatTheSdkKeepsReadsBack()
            throws Exception {
        AudioManager audio = (AudioManager) engine.context.getAudioManager();
        // the device monitor may turn the speakerphone back on at any time, so only "on" reads back
        audio.setEnableSpeakerphone(true);
        assertTrue(audio.isSpeakerphoneEnabled());
        audio.setUserCallMode(true);
        assertTrue(audio.isUseCommunicationMode());
        assertEquals(0, audio.setDefaultAudioRoutetoSpeakerphone(true));

        audio.startAudioRecording();
        audio.stopAudioRecording();
        audio.adjustRecordingSignalVolume(120);
        audio.adjustPlaybackSignalVolume(80);
        audio.enableLocalAudio(false);
        audio.muteLocalAudioStream(true);
        audio.muteRemoteAudioStream(7L, true);
        audio.muteAllRemoteAudioStreams(true);
        audio.setDefaultMuteAllRemoteAudioStreams(true);
        audio.setAudioProfile(3, 5);
        audio.enableLocalAudioPlayer(false);
        audio.enableInEarMonitoring(true);
        audio.setInEarMonitoringVolume(60);
        audio.setInEarMonitoringVolumeRange(10, 90);
        audio.registerAudioFrameObserver(null);
        audio.registerNativeAudioFrameObserver(99L);
        audio.setLocalVoiceChanger(1);
        audio.setLocalVoiceReverbPreset(2);
        audio.setLocalVoiceEqualizerPreset(3);
        audio.setLocalVoicePitch(1.5);
        audio.setLocalVoiceEqualization(4, 5);
        audio.setLocalVoiceReverb(6, 7);
        audio.setAudioQuality(2);
        audio.enableAudioVolumeIndication(300, 3, true);
        // The order follows the calls above. enableLocalAudio(false) logs stop_capture,
        // muteLocalAudioStream(true) logs mute_me[true, true] and enableLocalAudioPlayer(false)
        // logs mute_player[true]. A null frame observer logs setAudioFrameListenerState[false].
        // Each mute is followed by set_seat_uids, which holds the seated 7 until every remote is
        // muted and then only the local 42. The speakerphone, call mode and default route setters
        // log nothing here.
        assertEquals(List.of("start_capture[]", "stop_capture[]", "set_mic_volume[120]",
                "set_volume_level[80]", "stop_capture[]", "mute_me[true, true]", "set_seat_uids[[7]]",
                "mute_remote_audio_stream[7, true]", "set_seat_uids[[7]]",
                "mute_all_remote_audio_streams[true]", "set_seat_uids[[42]]",
                "set_default_mute_all_remote_audio_streams[true]", "set_audio_profile[3, 5]",
                "mute_player[true]", "enableInEarMonitoring[true]", "setInEarMonitoringVolume[60]",
                "setInEarMonitoringVolumeRange[10, 90]", "setAudioFrameListenerState[false]",
                "setNativeAudioFrameListener[99]", "SetLocalVoiceChanger[1]",
                "SetLocalVoiceReverbPreset[2]", "SetLocalVoiceEqualizerPreset[3]",
                "SetLocalVoicePitch[1.5]", "SetLocalVoiceEqualization[4, 5]",
                "SetLocalVoiceReverb[6, 7]", "set_audio_quality[2]",
                "enableAudioVolumeIndication[300, 3, true]"), audioCalls);
        // The local uid 42 from muteLocalAudioStream and the remote 7 are both kept in the mute
        // set.
        assertEquals(Set.of(42L, 7L), audio.mLocalMutedUids);
        assertTrue(audio.mMuteAllRemote);
        assertFalse(((AudioEngineImpl) engine.context.getAudioService()).engine.localPlayerEnabled);
        // The mic event reaches engine.events later, so it is awaited rather than checked at once.
        assertTrue(Engine.await(() -> engine.events.contains("mic false")));
    }

    @Test
    public void mixingAndEffectsReachTheMediaEngineWithTheirValues() {
        IAudioMixManager mix = engine.context.getAudioMixManager();
        mix.startAudioMixing("/music.mp3", false, false, 2);
        mix.adjustAudioMixingVolume(50);
        mix.adjustAudioMixingPlayoutVolume(60);
        mix.adjustAudioMixingPublishVolume(70);
        mix.getAudioMixingPlayoutVolume();
        mix.getAudioMixingDuration();
        mix.getAudioMixingCurrentPosition();
        mix.setAudioMixingPosition(1000);
        mix.setAudioMixingPitch(2);
        mix.pauseAudioMixing();
        mix.resumeAudioMixing();
        mix.stopAudioMixing();
        IAudioEffectManager effects = engine.context.getAudioEffectManager();
        effects.preloadEffect(1, "/a.wav");
        effects.playEffect(1, "/a.wav", 2, 1.0, 0.5, 80.0, true, false);
        effects.setEffectsVolume(0.5);
        effects.getEffectsVolume();
        effects.setVolumeOfEffect(1, 0.3);
        effects.pauseEffect(1);
        effects.resumeEffect(1);
        effects.getEffectFileDuration(1);
        effects.getCurrentEffectFilePlayPosition(1);
        effects.setCurrentEffectFilePlayPosition(1, 500);
        effects.pauseAllEffects();
        effects.resumeAllEffects();
        effects.stopEffect(1);
        effects.stopAllEffects();
        effects.unloadEffect(1);
        // startAudioMixing(path, false, false, 2) becomes start_karaoke with 0 and true, the last
        // value being the inverse of the loopback flag, followed by set_karaoke_loopcount[2].
        // Getters are logged with empty arguments like any other call.
        assertEquals(List.of("start_karaoke[/music.mp3, 0, true]", "set_karaoke_loopcount[2]",
                "set_karaoke_volume[50]", "set_karaoke_playout_volume[60]",
                "set_karaoke_mixsend_volume[70]", "get_karaoke_playout_volume[]",
                "get_karaoke_file_duration[]", "get_karaoke_current_play_position[]",
                "set_karaoke_current_play_position[1000]", "SetAudioMixingPitch[2]",
                "pause_karaoke[]", "resume_karaoke[]", "stop_karaoke[]", "preloadEffect[1, /a.wav]",
                "playEffect[1, /a.wav, 2, 1.0, 0.5, 80.0, true, false]", "setEffectsVolume[0.5]",
                "getEffectsVolume[]", "setVolumeOfEffect[1, 0.3]", "pauseEffect[1]", "resumeEffect[1]",
                "getEffectFileDuration[1]", "getCurrentEffectFilePlayPosition[1]",
                "setCurrentEffectFilePlayPosition[1, 500]", "pauseAllEffects[]", "resumeAllEffects[]",
                "stopEffect[1]", "stopAllEffects[]", "unloadEffect[1]"), audioCalls);
    }

    @Test
    public void videoControlsReachTheVideoEngineAndWhatTheSdkKeepsReadsBack() throws Exception {
        VideoManager video = (VideoManager) engine.context.getVideoManager();
        // A real activity hosts the renderer view so the canvases are laid out and report their
        // sizes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BigoRendererView view = new BigoRendererView(activity);
        RendererCanvas local = new RendererCanvas(activity);
        RendererCanvas remote = new RendererCanvas(activity);
        view.addView(local, new RelativeLayout.LayoutParams(100, 200));
        view.addView(remote, new RelativeLayout.LayoutParams(50, 60));
        activity.setContentView(view);
        video.enableVideo();
        video.attachRendererView(view);
        // Canvas uid 0 stands for the local user; the check further down shows it replaced by the
        // joined uid 42.
        video.setupLocalVideo(new VideoCanvas(0L, local));
        video.startPreview();
        // The local canvas goes in slot 0 with uid 42, origin 0, 0 and size 100 x 200. The remote
        // canvas added next goes in slot 1 with uid 7 and size 50 x 60, and the trailing 320, 414
        // appear unchanged in both reports.
        assertTrue(Engine.await(() -> videoCalls.contains(
                "setInteractiveUids[[0], [42], [0], [0], [100], [200], 320, 414]")));
        video.setupRemoteVideo(new VideoCanvas(7L, remote));
        assertTrue(Engine.await(() -> videoCalls.contains(
                "setInteractiveUids[[1], [7], [0], [0], [50], [60], 320, 414]")));
        assertEquals(42L, video.mCanvasConnector.mLocalCanvas.uid);
        assertSame(remote, video.mCanvasConnector.mRemoteCanvas.get(7L).rendererCanvas);
        // a canvas laid out empty and waiting for another layout keeps the refresh for that layout
        remote.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        // The zero size has to take effect before another layout is requested, so the connector
        // then sees a canvas that is both empty and pending.
        assertTrue(Engine.await(() -> remote.getWidth() == 0));
        remote.requestLayout();
        video.mCanvasConnector.onInvalidate();
        video.mCanvasConnector.onGlobalLayout();
        assertTrue(video.mCanvasConnector.mInvalidated);
        // a decoded frame that carries a crop: 320x240, from (10, 20) to (110, 220)
        videoService().getVideo().mDecodeCallback.onDecodeCallback(VideoSdkHolder.proxy.new OutputBuffer(),
                1L, 320, 240, (byte) 0, 0, new long[0], 10, 20, 110, 220, 320, 240, 0, 0,
                (byte) 0, (byte) 0, (byte) 0, false, false);
        // cropRight echoes the 110 passed as the crop's right edge; the call list is then cleared
        // so the controls below are compared on their own.
        assertEquals(110, videoService().getVideo().mCropInfo.cropRight);
        videoCalls.clear();

        video.setLocalRenderMode(0);
        video.setLocalVideoMirrorMode(1);
        video.muteLocalVideoStream(true);
        video.muteRemoteVideoStream(7L, true);
        video.muteAllRemoteVideoStreams(true);
        video.setDefaultMuteAllRemoteVideoStreams(true);
        video.switchCamera();
        video.setVideoRateArrays(new int[]{1}, new int[]{2}, new int[]{3}, new int[]{4},
                new int[]{5}, new int[]{6}, new int[]{7});
        video.enableBeautyMode(true);
        video.setBeautifyStrength(30);
        video.setBeautifyFilter("/filter", 40);
        video.setBeautifySkinWhite("/white", 50);
        video.getFaceNum();
        video.enableCustomVideoCapture(true);
        video.setAllVideoMaxEncodeParams(48, 24);
        video.setVideoConfigs(Map.of(1, 1));
        video.enableLocalVideo(false);
        assertFalse(video.snapshot(0, new ByteArrayOutputStream()));
        video.stopPreview();
        video.disableVideo();
        // Only seven calls reach the video engine: the four mutes, the rate arrays flattened in
        // order, and setAllVideoMaxEncodeParams(48, 24) as setConfigEncParam[48, 24, true] plus
        // setConfigResolutionType[48, true]. The render, mirror, camera, beauty, capture, config,
        // preview and enable calls log nothing and are read back from Java-side state below.
        assertEquals(List.of("mute_local_video_stream[true]", "mute_remote_video_stream[7, true]",
                "mute_all_remote_video_streams[true]", "set_default_mute_all_remote_video_streams[true]",
                "setVideoInfoList2[[1], [2], [3], [4], [5], [6], [7]]", "setConfigEncParam[48, 24, true]",
                "setConfigResolutionType[48, true]"), videoCalls);
        // setVideoConfigs sends nothing while joined; the map is only kept on the service.
        assertEquals(Map.of(1, 1), videoService().getVideoConfigs());
        assertFalse(engine.context.getMediaSdkState().autoSubscribe);
        YYVideo yy = videoService().getVideo();
        // Render mode 0 reads back as FIT_CENTER and mirror mode 1 as a mirrored front camera. The
        // single switchCamera moves from front camera 0 to back camera 1.
        assertEquals(YYVideo.RenderMode.FIT_CENTER, yy.mShowViewRenderMode);
        assertTrue(yy.mFrontCameraMirrorImage);
        assertTrue(yy.mIsVideoMuted);
        assertEquals(1, videoService().getCameraIndex());
        assertTrue(yy.mEnableFaceBeauty);
        // A beautify strength of 30 is stored negated, as -30.
        assertEquals(-30, yy.mSmoothStrength);
        assertEquals("/filter", yy.mEffectRender.mFilterStyle.mLutImgPath);
        assertEquals(40, yy.mEffectRender.mFilterStyle.mProgress);
        assertEquals("/white", yy.mEffectRender.mBeautyStyle.mLutImgPath);
        assertEquals(50, yy.mEffectRender.mBeautyStyle.mProgress);
        assertTrue(yy.getFaceNumFlag);
        // With custom capture enabled, the active camera controller is the custom capture one.
        assertSame(yy.mCustomCaptureCtrl, yy.mCameraCtrl);
        // No background task of the engine failed during any of these calls.
        assertEquals(List.of(), engine.threadFailures);
    }

    @Test
    public void audioArgumentsAreCheckedAndTheMuteStateIsKeptUntilTheChannelIsLeft()
            throws Exception {
        AudioManager audio = (AudioManager) engine.context.getAudioManager();
        // Volumes are clamped: recording 500 logs set_mic_volume[400] and playback -5 logs
        // set_volume_level[0].
        audio.adjustRecordingSignalVolume(500);
        audio.adjustPlaybackSignalVolume(-5);
        // Muting all remotes and then unmuting swaps the seat list from the local 42 back to the
        // seated 7.
        audio.muteAllRemoteAudioStreams(true);
        audio.muteAllRemoteAudioStreams(false);
        assertEquals(List.of("set_mic_volume[400]", "set_volume_level[0]",
                "mute_all_remote_audio_streams[true]", "set_seat_uids[[42]]",
                "mute_all_remote_audio_streams[false]", "set_seat_uids[[7]]"), audioCalls);

        long sid = engine.context.getMediaSdkState().uid;
        // The report carries the channel's own sid. Sending the same mute state twice yields one
        // event, so only changes are announced.
        audio.onServerMutedStatusUpdate(sid, Map.of(7L, true));
        audio.onServerMutedStatusUpdate(sid, Map.of(7L, true));
        assertTrue(Engine.await(() -> engine.events.contains("mute audio 7 true")));
        assertEquals(1, engine.events.stream().filter("mute audio 7 true"::equals).count());

        // profile and configs are kept and applied again when the next channel starts the media
        audio.setAudioProfile(3, 5);
        audio.setAudioConfigs(Map.of(1, 2));
        audio.muteRemoteAudioStream(7L, true);
        // Leaving drops the local mute set and the server mute map, but keeps the profile and
        // configs set just before.
        engine.context.getChannelManager().leaveChannel();
        assertEquals(Set.of(), audio.mLocalMutedUids);
        assertEquals(Map.of(), audio.mServerMutedStatus);
        // outside a channel the local uid is 0, and that is what the mute records
        audio.muteLocalAudioStream(true);
        assertEquals(Set.of(0L), audio.mLocalMutedUids);
        audioCalls.clear();
        ChannelJobsTest.Join again = new ChannelJobsTest.Join();
        engine.context.getChannelManager().joinChannel("token", "room-2", 42L, "", again);
        assertTrue(Engine.await(() -> !again.got.isEmpty()));
        // Contains is used because the join to room-2 issues other calls too; the stored configs
        // and profile are among them.
        assertTrue(audioCalls.contains("set_configs[[1], [2]]"));
        assertTrue(audioCalls.contains("set_audio_profile[3, 5]"));
    }

    @Test
    public void mixingPassesTheLoopbackAsTheMixModeAndKeepsTheEnginesLoopCountForZero() {
        IAudioMixManager mix = engine.context.getAudioMixManager();
        // Loopback true gives false as the last value. A cycle count of 0 sends no
        // set_karaoke_loopcount, leaving the engine's own count in place.
        mix.startAudioMixing("/music.mp3", true, false, 0);
        assertEquals(List.of("start_karaoke[/music.mp3, 0, false]"), audioCalls);
    }

    @Test
    public void videoArgumentsAreCheckedAndTheVideoStateIsKeptUntilTheChannelIsLeft()
            throws Exception {
        // 3 falls back to the default resolution of the device: 540p (47) if low-end, else 46
        int expected = videoService().isLowEndDevice() ? 47 : 46;
        VideoManager video = (VideoManager) engine.context.getVideoManager();
        // A resolution of 3 is replaced by the device default and the frame rate 60 comes out as
        // 30, so both calls carry expected.
        video.setAllVideoMaxEncodeParams(3, 60);
        // Rate arrays with empty or null entries are dropped without any call.
        video.setVideoRateArrays(new int[0], null, null, null, null, null, null);
        video.setLocalVideoMirrorMode(1);
        // Mirror mode 3 is rejected, leaving the mirrored state set by mode 1.
        video.setLocalVideoMirrorMode(3);
        // A remote canvas with uid 0 is not stored, so the remote map stays empty.
        video.setupRemoteVideo(new VideoCanvas(0L, new RendererCanvas(engine.context.getContext())));
        video.switchCamera();
        // Like the other test, this sends nothing while joined; the rejoin below applies it as
        // setConfigs.
        video.setVideoConfigs(Map.of(1, 1));
        assertEquals(List.of("setConfigEncParam[" + expected + ", 30, true]",
                "setConfigResolutionType[" + expected + ", true]"), videoCalls);
        assertTrue(videoService().getVideo().mFrontCameraMirrorImage);
        assertEquals(0, video.mCanvasConnector.mRemoteCanvas.size());
        assertEquals(1, videoService().getCameraIndex());

        long sid = engine.context.getMediaSdkState().uid;
        // Sending the same server video mute state twice must yield a single event.
        video.onServerMutedStatusUpdate(sid, Map.of(7L, true));
        video.onServerMutedStatusUpdate(sid, Map.of(7L, true));
        assertTrue(Engine.await(() -> engine.events.contains("mute video 7 true")));
        assertEquals(1, engine.events.stream().filter("mute video 7 true"::equals).count());

        // Leaving resets the camera to index 0, the front camera.
        engine.context.getChannelManager().leaveChannel();
        assertEquals(0, videoService().getCameraIndex());
        videoCalls.clear();
        ChannelJobsTest.Join again = new ChannelJobsTest.Join();
        engine.context.getChannelManager().joinChannel("token", "room-2", 42L, "", again);
        assertTrue(Engine.await(() -> !again.got.isEmpty()));
        assertTrue(videoCalls.contains("setConfigs[[1], [1]]"));
    }

    @Test
    public void aBroadcasterStartsAtTheDefaultResolutionOfItsDevice() throws Exception {
        // a low-end device defaults to 540p (47), any other to Resolution_1User_high (46)
        int expected = videoService().isLowEndDevice() ? 47 : 46;
        // Role 1 is set while out of a channel so the next join starts as a broadcaster. Its
        // resolution call carries false, unlike the true from setAllVideoMaxEncodeParams, and the
        // call list is the failure message.
        engine.context.getChannelManager().leaveChannel();
        engine.context.getChannelManager().setClientRole(1);
        ChannelJobsTest.Join again = new ChannelJobsTest.Join();
        engine.context.getChannelManager().joinChannel("token", "room-2", 42L, "", again);
        assertTrue(Engine.await(() -> !again.got.isEmpty()));
        assertTrue(videoCalls.toString(),
                videoCalls.contains("setConfigResolutionType[" + expected + ", false]"));
    }

    @Test
    public void videoCallsGoToTheServiceThatIsSwitchedIn() {
        SwitchableVideoService switchable = (SwitchableVideoService) engine.context.getVideoService();
        VideoService standard = videoService();
        // With no advanced service set, switchService(false) keeps the standard one.
        switchable.switchService(false);
        assertSame(standard, switchable.currentService);

        EmptyVideoService advanced = new EmptyVideoService();
        // Once advancedService is assigned, switchService(false) selects it and
        // switchService(true) goes back to the standard service.
        switchable.advancedService = advanced;
        switchable.switchCamera();
        switchable.switchService(false);
        assertSame(advanced, switchable.currentService);
        // The standard service reads camera index 0 after the handover, even though switchCamera
        // was called first.
        assertEquals(0, standard.getCameraIndex());
        engine.context.getVideoManager().muteLocalVideoStream(true);
        // The empty service sends nothing to the video engine.
        assertEquals(List.of(), videoCalls);
        switchable.switchService(true);
        engine.context.getVideoManager().muteLocalVideoStream(true);
        assertEquals(List.of("mute_local_video_stream[true]"), videoCalls);

        // SUPPORT_VIDEO is a static flag shared by all tests, so the finally block restores it for
        // the tests that follow.
        Constants.SUPPORT_VIDEO = false;
        try {
            SwitchableVideoService audioOnly = new SwitchableVideoService(
                    engine.context.getContext(), engine.context, engine.context.getMediaSdkState());
            assertTrue(audioOnly.currentService instanceof EmptyVideoService);
            // The audio-only service rejects pushed frames with -1.
            assertEquals(-1, audioOnly.pushVideoFrame(null, 0, null, 0));
        } finally {
            Constants.SUPPORT_VIDEO = true;
        }
    }
}
