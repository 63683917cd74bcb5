package app.media.host.msg;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import app.log2.Logger;

/**
 * Sends numbered commands from the native video callbacks to the registered messenger. A single
 * value travels in the message data as the long "info", an array as the long[] "infos". Without a
 * messenger the command is dropped.
 */
public class MsgSender {
    public static final String TAG = "yy-biz";

    /**
     * send reads this into a local, so its null check and its send use the same messenger.
     */
    public Messenger messenger = null;

    public void sendCmd(int cmd) {
        send(Message.obtain(null, cmd));
    }

    public void sendCmd(int cmd, long info) {
        Message msg = Message.obtain(null, cmd);
        Bundle bundle = new Bundle();
        // The receiver must read the same keys: "info" for one value, "infos" for an array.
        bundle.putLong("info", info);
        msg.setData(bundle);
        send(msg);
    }

    public void sendCmd(int cmd, long[] infos) {
        Message msg = Message.obtain(null, cmd);
        Bundle bundle = new Bundle();
        bundle.putLongArray("infos", infos);
        msg.setData(bundle);
        send(msg);
    }

    private void send(Message msg) {
        Messenger target = messenger;
        if (target == null) {
            Logger.logWarn(TAG, "sendSimpleCmd: null mMessenger");
            return;
        }
        try {
            target.send(msg);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "send message to Video CallBack failed", e);
        }
    }
}
