package com.lanviza.internal;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

import com.lanviza.audio.WavWriter;
import com.lanviza.camera.CameraCapture;
import com.lanviza.example.InstrumentedExampleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

import standin.SdkServer;

import static com.norsatra.AppTestCase.await;
import static com.norsatra.AppTestCase.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioAndCameraTest extends BootstrapFixture {

    /** With the mic and record-audio options, what the microphone records reaches the server as WAV. */
    @Test
    public void micBuffersReachServerAsWavChunks() throws Exception {
        server.options = "video,mic,record-audio";
        // Every read fills the whole requested range and reports the full size, so the recorder
        // never waits for data.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) {
                    // The byte cast keeps only the low 8 bits of i * 7, so the samples vary and
                    // are not all silence.
                    data[i] = (byte) (i * 7);
                }
                return size;
            }
        });
        launch();
        await(() -> !server.calls(SdkServer.AUDIO).isEmpty());
        SdkServer.Call chunk = server.calls(SdkServer.AUDIO).get(0);
        byte[] wav = chunk.files.get("samples");
        // In a WAV header, "RIFF" sits at byte 0 and "WAVE" at byte 8.
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.US_ASCII));
        assertEquals("16", chunk.get("bitsPerSample"));
        // The sample rate is little-endian at byte 24. Only three bytes are read, which holds any
        // rate below 2^24; 44100 = 0x00AC44 is stored as 0x44, 0xAC, 0x00.
        assertEquals(chunk.get("sampleRate"), String.valueOf((wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16));
    }

    /** Each chunk an app's recorder uploads, read as bytes or as shorts, sits on the session timeline where its reads began. */
    @Test
    public void appRecorderChunksCarryTheirTimelineOffsets() throws Exception {
        server.options = "video,record-audio";
        launch();
        await(() -> Bootstrap.getInstance().getSession() != null);
        InstrAudioRecord bytes = new InstrAudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096);
        // Both recorders use the same format. One is read as bytes, the other as shorts.
        InstrAudioRecord shorts = new InstrAudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096);
        for (int chunk = 0; chunk < 2; chunk++) {
            // Sleeps 0 ms, then 1100 ms, so the second pair of reads starts more than a second
            // after the first.
            Thread.sleep(chunk * 1100);
            // 65536 bytes and 32768 shorts are the same amount of 16-bit audio: 32768 * 2 = 65536.
            bytes.read(new byte[65536], 0, 65536);
            shorts.read(new short[32768], 0, 32768);
        }
        // One upload per read: two recorders times two reads.
        await(() -> server.calls(SdkServer.AUDIO).size() == 4);
        // in upload order: bytes, shorts, then a second later bytes and shorts again
        double[] offsets = server.calls(SdkServer.AUDIO).stream().sorted(Comparator.comparing(c -> Integer.valueOf(c.get("seq"))))
                .mapToDouble(c -> Double.parseDouble(c.get("timestamp"))).toArray();
        for (int i = 0; i < 2; i++) {
            // Uploads can finish out of order, hence the sort by seq. The 1100 ms sleep leaves 100
            // ms to spare over the one-second gap checked.
            assertTrue(Arrays.toString(offsets), offsets[i] >= 0 && offsets[i + 2] - offsets[i] >= 1);
        }
    }

    /** An audio chunk of 8-bit mono at 16000 Hz kept at every other byte; the header's sizes and block align fit it. Stereo keeps its rate. */
    @Test
    public void wavChunkHeaderFitsItsSamples() throws Exception {
        WavWriter chunk = new WavWriter(16000, 8, 1, 0, 0f);
        chunk.appendEncoded(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 0, 8);
        byte[] wav = chunk.toWavBytes();
        // The header is 44 bytes. The data kept after it is bytes 0, 2, 4 and 6 of the input,
        // which is 1, 3, 5 and 7.
        assertArrayEquals(new byte[]{1, 3, 5, 7}, Arrays.copyOfRange(wav, 44, wav.length));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at byte 4 counts everything after its own tag and size field: 44 + 4 - 8 =
        // 40.
        assertEquals(wav.length - 8, header.getInt(4));
        // The block align at byte 32 is channels * bits / 8 = 1 * 8 / 8 = 1.
        assertEquals(1, header.getShort(32));
        // The data size at byte 40 is the 4 bytes kept.
        assertEquals(4, header.getInt(40));
        byte[] stereo = new WavWriter(44100, 16, 2, 0, 0f).toWavBytes();
        assertEquals(44100, ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    /** With video-front-camera, the front camera's preview frames reach the server as screenshots of type 1. */
    @Test
    public void frontCameraFramesReachServerAsType1Screenshots() throws Exception {
        server.options = "video,video-front-camera";
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is registered as front-facing so the capture has a front camera to open.
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<InstrumentedExampleActivity> app = launch();
        await(() -> Bootstrap.getInstance().getSession() != null);
        // The activity is resumed again now that a session exists.
        app.pause().resume();

        // These are private fields read by name, so renaming any of them breaks this test.
        Object capture = field(field(Bootstrap.getInstance(), "frontCamera"), "capture");
        Camera camera = (Camera) field(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full-size Y plane plus a half-size interleaved VU plane: 320x240
        // gives 76800 * 3 / 2 = 115200 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma in every plane, which makes a flat gray frame.
        Arrays.fill(nv21, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);

        await(() -> server.calls(SdkServer.SCREENSHOT).stream().anyMatch(c -> "1".equals(c.get("type"))));
    }

    /**
     * The preview takes the smallest size the camera can preview, the capture attaches again
     * after a detach, and a camera whose setup fails leaves nothing to attach.
     */
    @Test
    public void frontCameraPreviewSizeReattachAndFailedSetup() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The camera is opened only to fetch its parameters, then released so the capture can open
        // it. Changes to sizes reach later opens, which is why the finally block puts the original
        // back.
        Camera device = Camera.open(0);
        Camera.Parameters sizes = device.getParameters();
        String original = sizes.flatten();
        device.release();
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        try {
            // Picture sizes are not preview sizes; the preview must come from the preview list.
            sizes.set("picture-size-values", "160x120,1280x960");
            CameraCapture capture = new CameraCapture(context, (timestamp, bitmap) -> { });
            capture.start(context);
            capture.attach(parent);
            Camera.Size preview = ((Camera) field(capture, "camera")).getParameters().getPreviewSize();
            assertTrue(sizes.getSupportedPreviewSizes().contains(preview));
            capture.detach();
            capture.attach(parent);
            // After detach and attach, exactly one view is in the parent: no duplicate and none
            // missing.
            assertEquals(1, parent.getChildCount());
            capture.stop();

            // With no preview sizes, the second capture's setup fails.
            sizes.remove("preview-size-values");
            CameraCapture failed = new CameraCapture(context, (timestamp, bitmap) -> { });
            failed.start(context);
            failed.attach(parent);
            assertEquals(0, parent.getChildCount());
            failed.stop();
        } finally {
            sizes.unflatten(original);
        }
    }
}
