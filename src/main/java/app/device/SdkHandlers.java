/*
 * Holds process-wide HandlerThreads, each created on first request and given one handler. The
 * getters are synchronized on the class, so concurrent first calls create one thread and one
 * handler per kind. A thread is started before its looper is taken, because
 * HandlerThread.getLooper waits for a started thread's looper and returns null for an unstarted
 * one. safePostOrRun posts to a handler and runs the task on the calling thread when posting
 * fails.
 */
package app.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class SdkHandlers {
    public static HandlerThread mediaThread;
    public static Handler mediaHandler;
    public static HandlerThread timerThread;
    public static Handler timerHandler;
    public static HandlerThread extraThread;
    public static Handler extraHandler;
    public static HandlerThread daemonThread;
    public static Handler daemonHandler;
    public static HandlerThread reqThread;
    public static Handler reqHandler;
    public static HandlerThread otherThread;
    public static Handler otherHandler;


    /**
     * Both overrides only call super, so it behaves as a plain Handler on the given looper.
     */
    public static final class NamedHandler extends Handler {
        public NamedHandler(Looper looper, String name) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

    /**
     * The thread check comes first, so the handler is always built on a started thread's looper.
     */
    public static synchronized Handler getDaemonHandler() {
        if (daemonThread == null) {
            daemonThread = new HandlerThread("bigosdk-daemon");
            daemonThread.start();
        }
        if (daemonHandler == null) {
            daemonHandler = new NamedHandler(daemonThread.getLooper(), "handler");
        }
        return daemonHandler;
    }

    public static synchronized Handler getReqHandler() {
        if (reqThread == null) {
            reqThread = new HandlerThread("bigosdk-req");
            reqThread.start();
        }
        if (reqHandler == null) {
            reqHandler = new NamedHandler(reqThread.getLooper(), "reqHandler");
        }
        return reqHandler;
    }

    public static synchronized Handler getMediaHandler() {
        if (mediaThread == null) {
            mediaThread = new HandlerThread("mediasdk_api_call_and_callback");
            mediaThread.start();
        }
        if (mediaHandler == null) {
            mediaHandler = new NamedHandler(mediaThread.getLooper(), "mediasdk_api_call_and_callback");
        }
        return mediaHandler;
    }

    public static synchronized Handler getTimerHandler() {
        if (timerThread == null) {
            timerThread = new HandlerThread("rtm_call_timer");
            timerThread.start();
        }
        if (timerHandler == null) {
            timerHandler = new NamedHandler(timerThread.getLooper(), "rtm_call_timer_call_and_callback");
        }
        return timerHandler;
    }

    public static synchronized Handler getOtherHandler() {
        if (otherThread == null) {
            otherThread = new HandlerThread("bigosdk-other");
            otherThread.start();
        }
        if (otherHandler == null) {
            otherHandler = new NamedHandler(otherThread.getLooper(), "otherHandler");
        }
        return otherHandler;

    }

    /**
     * Handler.post returns false when the looper is quitting. That case, or an
     * IllegalArgumentException or IllegalStateException, makes the runnable run at once on the
     * caller's thread. Callers must accept either thread.
     */
    public static void safePostOrRun(Handler handler, Runnable runnable) {
        boolean ran = false;
        try {
            ran = handler.post(runnable);
        } catch (IllegalArgumentException e) {
            Log.e("BigDaemonoSdkDaemon", "safePostOrExecute: " + e);
        } catch (IllegalStateException e2) {
            Log.e("BigDaemonoSdkDaemon", "safePostOrExecute: " + e2);
        } finally {
            // Placed in finally so the caught exceptions above also lead to the inline run. ran
            // stays false in those paths.
            if (!ran) {
                runnable.run();
            }
        }
    }
}
