/*
 * Tracks whether any activity of the app is started and reports each switch between foreground and
 * background to registered listeners. Activity start and stop callbacks update a set of started
 * activities, and when that set goes from empty to non-empty or back, the old and new states are
 * sent as a broadcast. The receiver registered in attach picks up the broadcast, stores the new
 * state and posts a ForegroundTask for each live listener to the main thread. attach must succeed
 * first, because the callbacks and the broadcast action both depend on the stored Application.
 */
package app.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sg.bigo.opensdk.utils.Log;

public class AppForegroundManager extends ForegroundManager implements Application.ActivityLifecycleCallbacks {

    public Application application;
    public String action;
    /**
     * Hash codes of activities that are started and not yet stopped; a non-empty set means the app
     * is in the foreground.
     */
    public final HashSet<Integer> activeActivities = new HashSet();
    /**
     * Set only from a received broadcast, never directly from the activity set, so it holds the
     * last state delivered through the receiver.
     */
    public boolean foreground = false;
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are pruned
     * in notifyChanged.
     */
    public final List<WeakReference<ForegroundListener>> listeners = new ArrayList();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A null intent leaves the action empty so it cannot match, and an intent whose old and new
     * states are equal is ignored.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = "";
            if (intent != null) {
                action = intent.getAction();
            }
            if (TextUtils.equals(action, AppForegroundManager.this.getForegroundAction()) && AppForegroundManager.shouldNotifyChanged(intent)) {
                AppForegroundManager.this.foreground = AppForegroundManager.isNowForeground(intent);
                AppForegroundManager.this.notifyChanged();
            }
        }
    };

    @Override
    public void attach(Context context) {
        // Only the first successful attach takes effect; a null context or a non-Application
        // application context only logs and leaves application null, so a later call can still
        // attach.
        if (this.application != null) {
            Log.i("AppForegroundManagerImpl",
                    "attach again, return");
            return;
        } else if (context == null) {
            Log.e("AppForegroundManagerImpl",
                    "context is null, return");
            return;
        } else if (context.getApplicationContext() instanceof Application) {
            this.application = (Application) context.getApplicationContext();
            this.application.registerActivityLifecycleCallbacks(this);
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.application.registerReceiver(this.receiver, new IntentFilter(getForegroundAction()), Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.application.registerReceiver(this.receiver, new IntentFilter(getForegroundAction()));
            }
            return;
        } else {
            Log.e("AppForegroundManagerImpl",
                    "context.getApplicationContext() is not Application, return");
            return;
        }
    }

    @Override
    public void addListener(ForegroundListener listener) {
        // Uses the same lock as notifyChanged; a listener equal to a live registered one is not
        // added again.
        synchronized (this.listeners) {
            for (WeakReference<ForegroundListener> listenerWeakReference : this.listeners) {
                if (listener.equals(listenerWeakReference.get())) {
                    return;
                }
            }
            this.listeners.add(new WeakReference(listener));
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("AppForegroundManagerImpl", "onActivityCreated -> " + activity);
    }

    public void onActivityStarted(Activity activity) {
        Log.d("AppForegroundManagerImpl", "onActivityStarted -> " + activity);
        // Example: the first activity starts, the set grows from 0 to 1 entry, lastFore is false
        // and nowFore true, so a broadcast goes out; a second activity then finds 1 becoming 2,
        // both true, and sends nothing.
        boolean lastFore = this.activeActivities.size() > 0;
        this.activeActivities.add(activity.hashCode());
        boolean nowFore = this.activeActivities.size() > 0;
        sendForegroundBroadcast(lastFore, nowFore);
    }

    public void onActivityResumed(Activity activity) {
        Log.d("AppForegroundManagerImpl", "onActivityResumed -> " + activity);
    }

    public void onActivityPaused(Activity activity) {
        Log.d("AppForegroundManagerImpl", "onActivityPaused -> " + activity);
    }

    public void onActivityStopped(Activity activity) {
        Log.d("AppForegroundManagerImpl", "onActivityStopped -> " + activity);
        // Stopping the last started activity takes the set from 1 to 0, giving true then false and
        // a background broadcast; removing a hash code not in the set changes nothing.
        boolean lastFore = this.activeActivities.size() > 0;
        this.activeActivities.remove(activity.hashCode());
        boolean nowFore = this.activeActivities.size() > 0;
        sendForegroundBroadcast(lastFore, nowFore);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d("AppForegroundManagerImpl", "onActivitySaveInstanceState -> " + activity);
    }

    public void onActivityDestroyed(Activity activity) {
        Log.d("AppForegroundManagerImpl", "onActivityDestroyed -> " + activity);
    }

    public final String getForegroundAction() {
        // Built once from the package name and cached; it reads application, so attach must have
        // succeeded before any call.
        if (TextUtils.isEmpty(this.action)) {
            this.action = this.application.getPackageName() + ".FOREGROUND_CHANGED";
        }
        return this.action;
    }

    // The change is broadcast within the package so every process of the app gets it
    public final void sendForegroundBroadcast(boolean lastForeground, boolean nowForeground) {
        // Nothing is sent while the started-activity count stays on the same side of zero.
        if (lastForeground == nowForeground) {
            Log.d("AppForegroundManagerImpl", "shouldNotifyChanged -> lastStatus=nowStatus=" + nowForeground);
            return;
        }
        Intent intent = new Intent(getForegroundAction());
        intent.putExtra("last_foreground_status", lastForeground);
        intent.putExtra("now_foreground_status", nowForeground);
        intent.setPackage(this.application.getPackageName());
        this.application.sendBroadcast(intent);
    }

    private void notifyChanged() {
        // Read once so every listener in this pass is posted the same value.
        boolean foreground = this.foreground;
        Log.i("AppForegroundManagerImpl", "notifyChanged -> foreground=" + foreground);
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ForegroundListener listener = (ForegroundListener) ((WeakReference) it.next()).get();
                if (listener != null) {
                    this.mainHandler.post(new ForegroundTask(this, listener, foreground));
                } else {
                    // A cleared reference is removed through the iterator, which allows changing
                    // the list during the loop.
                    it.remove();
                }
            }
        }
    }

    private static boolean isNowForeground(Intent intent) {
        return intent.getBooleanExtra("now_foreground_status", false);
    }

    /**
     * Missing extras both read as false, so an intent without them counts as unchanged and is
     * ignored.
     */
    private static boolean shouldNotifyChanged(Intent intent) {
        boolean lastForeground = intent.getBooleanExtra("last_foreground_status", false);
        boolean nowForeground = intent.getBooleanExtra("now_foreground_status", false);
        Log.d("AppForegroundManagerImpl", "onReceive, lastForeground=" + lastForeground + ", nowForeground=" + nowForeground);
        return lastForeground != nowForeground;
    }
}
