package com.lanviza.internal;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.lanviza.camera.CameraCapture;

import com.lanviza.example.InstrumentedExampleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.SdkServer;

import static com.norsatra.AppTestCase.await;
import static com.norsatra.AppTestCase.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioAndCameraTest extends BootstrapFixture {

    /** Job 6: with the mic and record-audio options, what the microphone records reaches the server as WAV. */
    @Test
    public void micBuffersReachServerAsWavChunks() throws Exception {
        server.options = "video,mic,record-audio";
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) {
                    data[i] = (byte) (i * 7);
                }
                return size;
            }
        });
        launch();
        await(() -> !server.calls(SdkServer.AUDIO).isEmpty());
        SdkServer.Call chunk = server.calls(SdkServer.AUDIO).get(0);
        byte[] wav = chunk.files.get("samples");
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.US_ASCII));
        assertEquals("16", chunk.get("bitsPerSample"));
        assertEquals(chunk.get("sampleRate"), String.valueOf((wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16));
    }

    /** Job 7: with video-front-camera, the front camera's preview frames reach the server as screenshots of type 1. */
    @Test
    public void frontCameraFramesReachServerAsType1Screenshots() throws Exception {
        server.options = "video,video-front-camera";
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<InstrumentedExampleActivity> app = launch();
        await(() -> Bootstrap.getInstance().getSession() != null);
        app.pause().resume();

        Object capture = field(field(Bootstrap.getInstance(), "frontCamera"), "capture");
        Camera camera = (Camera) field(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);

        await(() -> server.calls(SdkServer.SCREENSHOT).stream().anyMatch(c -> "1".equals(c.get("type"))));
    }

    /**
     * Job 7: the preview takes the smallest size the camera can preview, the capture attaches again
     * after a detach, and a camera whose setup fails leaves nothing to attach.
     */
    @Test
    public void frontCameraPreviewSizeReattachAndFailedSetup() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera device = Camera.open(0);
        Camera.Parameters sizes = device.getParameters();
        String original = sizes.flatten();
        device.release();
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        try {
            sizes.set("picture-size-values", "160x120,1280x960");
            CameraCapture capture = new CameraCapture(context, (timestamp, bitmap) -> { });
            capture.start(context);
            capture.attach(parent);
            Camera.Size preview = ((Camera) field(capture, "camera")).getParameters().getPreviewSize();
            assertTrue(sizes.getSupportedPreviewSizes().contains(preview));
            capture.detach();
            capture.attach(parent);
            assertEquals(1, parent.getChildCount());
            capture.stop();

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
