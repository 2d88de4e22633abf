/*
 * Drives the ScreenRecorder singleton under Robolectric with a granted projection, reading the
 * settings it gave MediaRecorder through the shadow of its private recorder field. Callback calls
 * are logged as strings in events, so each test compares the exact order of start, progress and
 * error reports. Stopping is checked to release MediaRecorder and the virtual display and to
 * broadcast a media-scan intent for the file.
 */
package recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import example.LibraryExample;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
  /**
   * Action of the broadcast that announces the finished file to the media scanner.
   */
  private static final String SCAN = "android.intent.action.MEDIA_SCANNER_SCAN_FILE";
  private final List<String> events = new ArrayList<>();
  private Application app;
  private ScreenRecorder recorder;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Utils.init(app);
    recorder = ScreenRecorder.getInstance();
    // Landscape, sides 721 by 1281, quality 3 and a bit rate of 4,000,000, which is passed through
    // unchanged.
    recorder.configure(true, 721, 1281, 3, 4_000_000);
    recorder.setCallback(new ScreenRecorder.Callback() {
      @Override
      public void onStart() {
        events.add("start");
      }

      @Override
      public void onProgress(long second) {
        events.add("progress " + second);
      }

      @Override
      public void onError(Throwable e) {
        events.add("error " + e);
      }
    });
    // Reuses the example's grant, so storage permission is held and the projection has its
    // callback registered.
    recorder.setProjection(LibraryExample.grantStorageAndScreenCapture(app));
  }

  @After
  public void tearDown() {
    // The singleton outlives the test: leave it idle.
    recorder.stop();
  }

  @Test
  public void recordsFromStartToStop() {
    recorder.start();
    idle(2);
    ShadowMediaRecorder settings = shadowOf(mediaRecorder());
    // Each odd side loses one pixel, giving 720 and 1280, and landscape puts the longer side first
    // as the width.
    assertEquals(1280, settings.getVideoWidth());
    assertEquals(720, settings.getVideoHeight());
    // The frame rate the test expects for quality 3.
    assertEquals(18, settings.getVideoFrameRate());
    assertEquals(4_000_000, settings.getVideoEncodingBitRate());
    assertEquals(60_000, settings.getMaxDuration());
    // 100 MiB, that is 104,857,600 bytes, alongside a 60-second limit given in milliseconds.
    assertEquals(100L * 1024 * 1024, settings.getMaxFileSize());
    String path = settings.getOutputPath();
    String dir = Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/com.example.gamebox/video/";
    assertTrue(path, path.startsWith(dir));
    // The file name is eight digits, a dash and six digits, followed by the quality number and
    // .mp4.
    assertTrue(path, path.substring(dir.length()).matches("\\d{8}-\\d{6}_quality3\\.mp4"));

    recorder.stop();
    // There is one progress call per simulated second, and stop reports onError with null as a
    // normal end.
    assertEquals(Arrays.asList("start", "progress 1", "progress 2", "error null"), events);
    assertReleased(settings);
    Intent scan = lastBroadcast();
    assertEquals(SCAN, scan.getAction());
    assertEquals("file://" + path, scan.getDataString());
  }

  @Test
  public void portraitKeepsTheSidesMadeEven() {
    // Overrides setUp's landscape configuration; no idling is needed because start already sets
    // the sizes.
    recorder.configure(false, 721, 1281, 0, 0);
    recorder.start();
    ShadowMediaRecorder settings = shadowOf(mediaRecorder());
    assertEquals(720, settings.getVideoWidth());
    assertEquals(1280, settings.getVideoHeight());
  }

  @Test
  public void maxDurationReachedStopsTheRecording() {
    recorder.start();
    MediaRecorder mediaRecorder = mediaRecorder();
    // The shadow exposes the listener the recorder installed, so the test fires the max-duration
    // event directly.
    shadowOf(mediaRecorder).getInfoListener()
        .onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    idle(2);
    // Reaching the limit ends the recording the same way stop does: no progress is reported, the
    // error is null and the scan is sent.
    assertEquals(Arrays.asList("start", "error null"), events);
    assertEquals(SCAN, lastBroadcast().getAction());
  }

  @Test
  public void aRecorderErrorEndsTheRecordingAndIsReported() {
    recorder.start();
    MediaRecorder mediaRecorder = mediaRecorder();
    // A MediaRecorder error reaches onError as a RuntimeException carrying the what and extra
    // codes, and the stop that follows adds no further event.
    shadowOf(mediaRecorder).getErrorListener()
        .onError(mediaRecorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
    idle(2);
    recorder.stop();
    assertEquals(Arrays.asList("start",
        "error java.lang.RuntimeException: MediaRecorder error 1, extra 0"), events);
    assertReleased(shadowOf(mediaRecorder));
  }

  @Test
  public void aRefusedVirtualDisplayFailsTheStart() {
    // Android 14 and later refuse the display when no callback is registered on the projection.
    Bundle consent = new Bundle();
    consent.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
    MediaProjection projection = app.getSystemService(MediaProjectionManager.class)
        .getMediaProjection(Activity.RESULT_OK, new Intent().putExtras(consent));
    recorder.setProjection(projection);
    // Without a callback on this projection, start reports the refused display instead of calling
    // onStart.
    recorder.start();
    idle(2);
    recorder.stop();
    assertEquals(Arrays.asList(
        "error java.lang.IllegalStateException: The virtual display was not created"), events);
  }

  @Test
  public void refusesToStartTwiceWithoutProjectionOrToStopWhenIdle() {
    recorder.start();
    // A second start while recording and a second stop while idle are both ignored, adding no
    // events.
    recorder.start();
    recorder.stop();
    recorder.stop();
    assertEquals(Arrays.asList("start", "error null"), events);

    // Starting with no projection reports nothing at all.
    recorder.setProjection(null);
    recorder.start();
    idle(2);
    assertEquals(Arrays.asList("start", "error null"), events);
  }

  @Test
  public void noOutputDirWithoutStoragePermission() {
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertNull(recorder.getOutputDir());
  }

  private void assertReleased(ShadowMediaRecorder settings) {
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, settings.getState());
    // Only the default display remains once the virtual display is released.
    assertEquals(1, app.getSystemService(DisplayManager.class).getDisplays().length);
  }

  private MediaRecorder mediaRecorder() {
    // Reads the private recorder field, which holds the MediaRecorder that start created.
    return ReflectionHelpers.getField(recorder, "recorder");
  }

  private Intent lastBroadcast() {
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    return broadcasts.get(broadcasts.size() - 1);
  }

  private static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
}
