/*
 * Records the screen into an MP4 file by mirroring a MediaProjection onto a virtual display whose
 * surface feeds a MediaRecorder. Callers set a projection, may configure size, quality and bit
 * rate, set a callback, and then call start. stop ends the file, frees the recorder and display,
 * and asks the media scanner to index the file. A main-looper handler sends the callback one
 * progress tick per second while the shared recording flag is true. The callback's onError doubles
 * as the finish signal, where a null argument means a normal end.
 */
package recorder;

import android.Manifest;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import util.PermissionChecker;
import util.StorageDir;

public class ScreenRecorder {
  public static final int MSG_START = 1;
  public static final int MSG_TICK = 2;
  public static final int MSG_STOP = 3;

  /**
   * Volatile makes the double-checked locking in getInstance publish a fully built instance.
   */
  private static volatile ScreenRecorder instance = null;

  public static ScreenRecorder getInstance() {
    if (instance == null) {
      synchronized (ScreenRecorder.class) {
        if (instance == null) {
          instance = new ScreenRecorder();
        }
      }
    }
    return instance;
  }
  public interface Callback{
    public void onStart();
    public void onProgress(long second);
    public void onError(Throwable e);
  }
  private Callback callback = null;
  private String outputPath = "";
  private MediaProjection projection = null;
  private int width = 1080;
  private int height = 1920;
  /**
   * 2 * 1024 * 1024 = 2097152 bits per second, unless configure gives another value.
   */
  private int bitRate = 2 * 1024 * 1024;
  private boolean landscape = false;
  private boolean recording = false;
  private MediaRecorder recorder = null;
  private VirtualDisplay virtualDisplay = null;
  private final int stateIdle = 1;
  private final int stateActive = 2;
  private String fileName = "";

  private Handler handler = null;
  private int elapsedSeconds = 0;
  private int qualityLevel = 1;

  public ScreenRecorder() {
     // Messages run on the main thread, so the progress callbacks from ticks arrive there.
     handler = new Handler(Looper.getMainLooper()) {
       @Override
       public void handleMessage(@NonNull Message msg) {
         switch (msg.what) {
           case MSG_START: {
             elapsedSeconds = 0;
             handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
             break;
           }
           case MSG_TICK: {
             // Ticking ends when recording turns false; stop also removes the pending tick, so a
             // quick restart runs a single chain.
             if (recording && callback != null) {
               // Each tick adds one before reporting, so the values passed are 1, 2, 3, one per
               // second.
               callback.onProgress(++elapsedSeconds);
               handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
             }
             break;
           }
         }
       }
     };
  }
  private void onRecorderError(MediaRecorder mr, int what, int extra)
  {
    // Any error (unknown, or the media server died) ends the recording; the recorder can't be
    // stopped after it, only released, and the caller gets the error.
    if (this.recording)
    {
      this.recording = false;
      this.releaseRecorder();
      if (this.callback != null) {
        this.callback.onError(new RuntimeException("MediaRecorder error " + what + ", extra " + extra));
      }
    }
  }
  /**
   * Fields are nulled after release, so calling this again, as stop's finally block and the error
   * paths may, does nothing.
   */
  private void releaseRecorder() {
    if (this.recorder != null) {
      this.recorder.release();
      this.recorder = null;
    }
    if (this.virtualDisplay != null) {
      this.virtualDisplay.release();
      this.virtualDisplay = null;
    }
  }
  /**
   * Reaching the 60-second or 100 MB limit set in prepareRecorder ends the recording through the
   * normal stop path.
   */
  private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
    if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what || MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what)
    {
      this.stop();
    }
  }
  public void setupVirtualDisplay()
  {
    try {
      // This needs the recorder already prepared so its surface exists, which is why start runs
      // prepareRecorder first. On a failure the display stays null, and start reports the error.
      this.virtualDisplay = this.projection.createVirtualDisplay("VirtualScreen", this.width, this.height, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
  public int getQualityLevel() {
    return this.qualityLevel;
  }
  /**
   * Returns null when write permission is missing or the folder can't be created. The path ends in
   * a slash so a file name can be appended directly.
   */
  public String getOutputDir(){
    if (PermissionChecker.isGranted(Utils.getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      String dir = StorageDir.getRootPath() + "/com.example.gamebox/video/";
      File folder = new File(dir);
      if (!folder.exists()) {
        if (!folder.mkdirs()) {
          return null;
        }
      }
      return dir;
    } else {
      return null;
    }
  }
  /**
   * Odd sizes are cut by one, so 1081x1921 becomes 1080x1920, and in landscape a portrait pair is
   * swapped to 1920x1080. These edits stay in the fields, so later recordings start from them.
   */
  public boolean prepareRecorder(){
    //ensure the dimension is even
    if ((this.width % 2) == 1){
      this.width -= 1;
    }
    if ((this.height % 2) == 1){
      this.height -= 1;
    }
    if (this.landscape && this.width < this.height){
      int t = this.width;
      this.width = this.height;
      this.height = t;
    }

    // MediaRecorder needs this call order: source, then output format, then file, size and encoder
    // settings, then prepare.
    this.recorder = new MediaRecorder();
    this.recorder.setOnInfoListener(this::onRecorderInfo);
    this.recorder.setOnErrorListener(this::onRecorderError);
    this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
    this.fileName = df.format(System.currentTimeMillis()) + "_quality" + this.qualityLevel + ".mp4";
    String dir = this.getOutputDir();
    // When dir is null this yields a path starting with null, but the check below throws before
    // prepare uses it.
    this.outputPath = dir + this.fileName;
    this.recorder.setOutputFile(this.outputPath);
    this.recorder.setVideoSize(this.width, this.height);
    this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    this.recorder.setVideoEncodingBitRate(this.bitRate);
    this.recorder.setVideoFrameRate(18);
    // The limits are 60000 ms, one minute, and 100 * 1024 * 1024 = 104857600 bytes; hitting either
    // calls onRecorderInfo.
    this.recorder.setMaxDuration(60000);
    this.recorder.setMaxFileSize(100 * 1024 * 1024);
    try {
      if (dir == null) {
        throw new IOException("No output directory: storage permission missing or folder not made");
      }
      this.recorder.prepare();
    } catch (IOException e){
      // On failure the new recorder is released, so start returns with no recorder held.
      e.printStackTrace();
      this.releaseRecorder();
      if (this.callback != null) {
        this.callback.onError(e);
      }
      return false;
    }
    return true;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  /**
   * Zero for width, height, quality or bit rate keeps the current value, while landscape is always
   * replaced. The settings take effect at the next prepareRecorder.
   */
  public void configure(boolean landscape, int width, int height, int quality, int bitRate){
    this.landscape = landscape;
    if (quality != 0) {
      this.qualityLevel = quality;
    }
    if (width != 0) {
      this.width = width;
    }
    if (height != 0) {
      this.height = height;
    }
    if (bitRate != 0) {
      this.bitRate = bitRate;
    }
  }

  public void start() {
    // Without a projection, or while already recording, start does nothing and gives no callback.
    if (this.projection == null || this.recording) {
      return;
    }
    if (!this.prepareRecorder()) {
      return;
    }
    this.setupVirtualDisplay();
    try {
      if (this.virtualDisplay == null) {
        throw new IllegalStateException("The virtual display was not created");
      }
      // recording is set only after recorder.start succeeds, so a throw here leaves the flag false
      // and the catch releases everything.
      this.recorder.start();
      this.recording = true;
      if (this.callback != null) {
        this.callback.onStart();
      }
      if (this.handler != null) {
        this.handler.sendEmptyMessage(MSG_START);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.recording = false;
      this.releaseRecorder();
      if (this.callback != null) {
        this.callback.onError(e);
      }
    }

  }

  public void setProjection(MediaProjection projection) {
    this.projection = projection;
  }

  public void stop() {
    if (!this.recording) {
      return;
    }
    // The flag is cleared first, so a repeated stop from the info listener returns early.
    this.recording = false;
    // Because the pending tick is removed, no onProgress arrives after stop.
    this.handler.removeMessages(MSG_TICK);
    try {
      this.recorder.stop();
      this.recorder.reset();
      this.virtualDisplay.release();
    } catch(Exception e){
      e.printStackTrace();
      if (this.callback != null) {
        this.callback.onError(e);
      }
      return;
    } finally {
      // Released whether or not stop succeeded; start makes a new recorder and display.
      this.releaseRecorder();
    }
    if (this.callback != null) {
      // a null error signals that the recording finished normally
      this.callback.onError(null);
      // The path is rebuilt from getOutputDir and the stored file name, and the scan broadcast
      // lets the new file show up in media listings.
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + this.getOutputDir() + this.fileName));
      Utils.getApp().sendBroadcast(intent);
    }
  }
}
