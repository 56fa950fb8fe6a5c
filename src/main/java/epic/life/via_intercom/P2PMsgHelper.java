/*
 * Wraps one P2PMsg: it reads the p2p string from a JSON config, creates and runs the native
 * channel with it, sends strings on it as UTF-8 bytes, and frees all channels.
 */
package epic.life.via_intercom;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import kotlin.text.Charsets;

public class P2PMsgHelper {
    public final P2PMsg getP2pMsg() {
        return p2pMsg;
    }

    private P2PMsg p2pMsg;

    private final String TAG = "P2PMsgHelper";

    private StreamPlayer mStreamPlayer = null;

    /**
     * The player is stored before p2pMsgStart because the P2PMsg constructor captures it for the
     * static callbacks.
     */
    public void initP2PMsgHelper(String string, StreamPlayer streamPlayer){
        this.mStreamPlayer = streamPlayer;
        p2pMsgStart(string);
    }

    // 发送P2P消息
   public void P2PMsgSendString(String string) {
       byte[] byte_array = string.getBytes(Charsets.UTF_8);
       p2pMsg.p2pMsgChannelSend(1, 1, 1, 1, 1, byte_array, byte_array.length);
    }

    // P2P消息配置
    public void p2pMsgStart(String string) {
        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(string, JsonObject.class);
        String p2pstring = jsonObject.get("p2p").getAsString();
        Log.d("P2PMsgHelper", "p2pString:" + p2pstring);
        p2pMsg = new P2PMsg(mStreamPlayer);
        p2pMsg.p2pMsgChannelCreate(p2pstring);
        p2pMsg.p2pMsgChannelRun();
    }

    /**
     * Clears p2pMsg, so sending or freeing again needs a fresh p2pMsgStart first.
     */
    public void p2pMsgFree(){
        Log.d(TAG, "p2pMagFreeAll");
        p2pMsg.p2pMsgChannelFreeAll();
        p2pMsg = null;
    }
}
