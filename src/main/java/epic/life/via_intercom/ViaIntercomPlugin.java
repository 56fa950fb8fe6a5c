/*
 * Connects Flutter to the native intercom over the "via_intercom" method channel. It creates a
 * Flutter texture whose Surface receives decoded video, starts and stops a StreamPlayer fed by a
 * P2PMsgHelper, and controls an AudioRecorder for talk-back. The order of calls matters:
 * createTexture must come before startMonitor so that a surface exists for the player. stopMonitor
 * frees the P2P helper, the player and the recorder in that order. A static helper lets other code
 * record a stop action in the Flutter shared preferences.
 */
package epic.life.via_intercom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.Map;

public class ViaIntercomPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  public static final String TAG = "FlutterPlugin";
  public static final int RequestCodeRecord = 2;
  /**
   * Static so that sendMessage and saveSharedPreferences can reach it without a plugin instance;
   * it is set when the plugin attaches or reattaches to an activity, and cleared when it detaches.
   */
  private static Activity activity;
  private FlutterEngine flutterEngine;
  private Context context;
  TextureRegistry.SurfaceTextureEntry entry;
  SurfaceTexture surfaceTexture = null;
  Surface mSurface = null;
  StreamPlayer mStreamPlayer = null;
  AudioRecorder mAudioRecorder = null;
  P2PMsgHelper mP2PHelper;
  String mP2PMessage = "";
  public static MethodChannel channel;
  private static MethodChannel channelToFlutter;

  /**
   * Posts to the main looper, so callers on any thread can request the preference write.
   */
  public static void sendMessage(String action) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        ViaIntercomPlugin.saveSharedPreferences(action);
      }
    });
  }

  private static void saveSharedPreferences(String s) {
    if (activity != null) {
      SharedPreferences prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
      String key = "flutter.via_intercom_stop";
      String trackValue = prefs.getString(key, null);
      // Only the first action is stored; later calls leave an existing value untouched. The
      // "flutter." prefix in the "FlutterSharedPreferences" file is the layout the
      // shared_preferences plugin reads on the Dart side.
      if (trackValue == null) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, s);
        edit.commit();
      }
    }
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    flutterEngine = flutterPluginBinding.getFlutterEngine();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "via_intercom");
    // The reverse channel is static and created when none exists; a detach clears it, so the next
    // engine gets its own. Both channels dispatch to this handler.
    if (channelToFlutter == null)
      channelToFlutter = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "via_intercom_to_flutter");
    channel.setMethodCallHandler(this);
    channelToFlutter.setMethodCallHandler(this);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
      int iResult = 0;
      Log.d(TAG, ">>>>>>>>>> Flutter call.method: [" + call.method + "]");
      switch (call.method) {
        case "createTexture":
          // A second createTexture stops the old player and frees the old texture before a new one
          // is made, so no player keeps drawing to a released surface.
          if (surfaceTexture != null) {
            Log.w(TAG, ">>>>>>>>>> Release surfaceTexture, StreamPlayer:" + mStreamPlayer);

            if (mStreamPlayer != null) {
              mStreamPlayer.stop();
              mStreamPlayer = null;
            }

            // Releasing the entry releases its SurfaceTexture and frees the texture's registration.
            if (mSurface != null)
              mSurface.release();
            entry.release();
            surfaceTexture = null;
            mSurface = null;
          }

          if (mSurface == null) {
            entry = flutterEngine.getRenderer().createSurfaceTexture();
            surfaceTexture = entry.surfaceTexture();
            // A Surface is only wrapped around the texture when the entry id is valid.
            if (entry.id() >= 0) {
              mSurface = new Surface(surfaceTexture);
            }
          }
          // Replies with the texture id and returns early, so the shared success call at the end
          // does not reply a second time.
          result.success(entry.id());
          return;
        case "startMonitor":
          // A player is only created once a surface exists; without one the call fails.
          if ((mStreamPlayer == null) && (mSurface != null)) {
            mStreamPlayer = new StreamPlayer(mSurface);
          }
          else if (mStreamPlayer == null) {
            result.error("NO_SURFACE", "createTexture expected", null);
            return;
          }

          if (call.arguments instanceof Map) {
            mP2PMessage = new Gson().toJson(call.arguments);
          }
          else {
            result.error("INVALID_ARGUMENTS", "Map expected", null);
            return;
          }

          // The call arguments are re-encoded as JSON and passed, together with the player, to a
          // new P2P helper.
          initP2PMsg(mP2PMessage, mStreamPlayer);
          mStreamPlayer.start();
          break;
        case "stopMonitor":
          // stopMonitor and the default case reply 0 and -1 respectively. startAudio and stopAudio
          // reply -1 even after they have acted.
          if (mP2PHelper != null) {
            mP2PHelper.p2pMsgFree();
            mP2PHelper = null;
          }

          if (mStreamPlayer != null) {
            mStreamPlayer.stop();
            mStreamPlayer = null;
          }

          if (mAudioRecorder != null) {
            mAudioRecorder.stopRecord();
            mAudioRecorder = null;
          }

          break;
        case "startAudio":
          // The recorder is given the current P2P helper, so startMonitor should come first.
          if (mAudioRecorder == null)
            mAudioRecorder = new AudioRecorder(mP2PHelper);
          mAudioRecorder.startRecord(activity, null);
          iResult = -1;
          break;
        case "stopAudio":
          if (mAudioRecorder != null)
            mAudioRecorder.stopRecord();
          iResult = -1;
          break;
        case "playLocal":
          if (mStreamPlayer != null)
            mStreamPlayer.playLocal();
          break;
        default:
          iResult = -1;
          break;
      }

      result.success(iResult);
  }

  private P2PMsgHelper initP2PMsg(String p2pMessage, StreamPlayer streamPlayer)
  {
    Log.d(TAG, "# p2pmagStart:" + p2pMessage);
    // Any previous helper's link is freed before the helper starts a new one, so a recorder that
    // holds the helper talks back over the new link.
    if (mP2PHelper != null) {
      Log.w(TAG, "# p2pmagStart, state incorrect, free old!");
      mP2PHelper.p2pMsgFree();
    }
    else
      mP2PHelper = new P2PMsgHelper();
    mP2PHelper.initP2PMsgHelper(p2pMessage, streamPlayer);

    return mP2PHelper;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    flutterEngine = null;
    // The handlers are cleared, and the static reverse channel too, so a later attach binds a new
    // one to its engine.
    channel.setMethodCallHandler(null);
    channelToFlutter.setMethodCallHandler(null);
    channelToFlutter = null;
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }
}
