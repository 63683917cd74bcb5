/*
 * Runs as a bindable Android service that can put itself into the foreground with a caller's
 * notification, and hands its own instance to same-process clients through LocalBinder. Below
 * platform level 18, onCreate looks up the foreground methods by reflection and enters the
 * foreground at once with a fixed id and a blank notification. On newer levels it waits for
 * startServiceForeground. The isStartForeground flag records whether startServiceForeground is in
 * effect, so stopServiceForeground and onDestroy act only when it is set.
 */
package com.ralbevan.mobile.mediasdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.log2.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class YYMediaService extends Service {
    public static final String TAG = "yy-media";
    /**
     * Created once per service instance, so every bind gets the same binder.
     */
    public final IBinder mBinder = new YYMediaService.LocalBinder();
    /**
     * Set only by startServiceForeground and cleared only by stopServiceForeground; the reflective
     * compat path leaves it alone.
     */
    public AtomicBoolean isStartForeground = new AtomicBoolean(false);
    /**
     * Parameter lists for getMethod; Boolean.TYPE and Integer.TYPE are the primitive boolean and
     * int classes, so the lookups match the primitive-parameter methods.
     */
    public static final Class<?>[] mSetForegroundSignature = new Class[]{Boolean.TYPE};
    public static final Class<?>[] mStartForegroundSignature = new Class[]{Integer.TYPE, Notification.class};
    public static final Class<?>[] mStopForegroundSignature = new Class[]{Boolean.TYPE};
    public Method mSetForeground;
    public Method mStartForeground;
    public Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call, with their slots overwritten just before
     * each invoke.
     */
    public Object[] mSetForegroundArgs = new Object[1];
    public Object[] mStartForegroundArgs = new Object[2];
    public Object[] mStopForegroundArgs = new Object[1];

    // Looks up the foreground methods reflectively, falling back to setForeground on old platforms.
    private void initForeground() {
        try {
            // getMethod searches the public methods of the runtime class and its superclasses, so
            // a Service subclass still finds the inherited ones.
            this.mStartForeground = this.getClass().getMethod("startForeground", mStartForegroundSignature);
            this.mStopForeground = this.getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Both are nulled so the compat methods take the setForeground branch.
            this.mStopForeground = null;
            this.mStartForeground = null;
            Logger.logErrorWithThrowable("yy-biz", "", e);
            try {
                this.mSetForeground = this.getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e1) {
                Logger.logErrorWithThrowable("yy-biz", "", e1);
            }
        }
    }

    /**
     * Calls the method on this service, logging any exception thrown inside it and any access
     * failure under "yy-biz" and then returning normally.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Logger.logErrorWithThrowable("yy-biz", "invokeMethod", e);
        } catch (IllegalAccessException e) {
            Logger.logErrorWithThrowable("yy-biz", "invokeMethod", e);
        }
    }

    public void onCreate() {
        super.onCreate();
        // initForeground must run before startForegroundCompat, because that method reads the
        // Method fields it fills.
        if (Build.VERSION.SDK_INT < 18) {
            this.initForeground();
            this.startForegroundCompat();
        }

        Logger.logInfo("yy-media", "[YYMediaService]created.");
    }

    public void onDestroy() {
        Logger.logInfo("yy-media", "[YYMediaService]destroying..");
        super.onDestroy();
        // Runs after super.onDestroy and only undoes a foreground state started through
        // startServiceForeground.
        this.stopServiceForeground();
        Logger.logInfo("yy-media", "[YYMediaService]destroyed.");
    }

    public void startServiceForeground(int id, Notification notification) {
        // Any earlier foreground state is left first, so a second call replaces the notification;
        // with a null notification the service simply ends up out of the foreground.
        this.stopServiceForeground();
        if (notification != null) {
            this.startForeground(id, notification);
            // Set only after startForeground returns, so an exception from it leaves the flag
            // false.
            this.isStartForeground.set(true);
        }

    }

    public void stopServiceForeground() {
        if (this.isStartForeground.get()) {
            // Passing true also removes the notification.
            this.stopForeground(true);
            this.isStartForeground.set(false);
        }

    }

    public IBinder onBind(Intent intent) {
        Logger.logInfo("yy-media", "[YYMediaService]on bind by yymedia client.");
        return this.mBinder;
    }

    public void startForegroundCompat() {
        // When startForeground was found it is invoked with id 1024 and an empty Notification;
        // otherwise setForeground(true) is invoked.
        if (this.mStartForeground != null) {
            this.mStartForegroundArgs[0] = 1024;
            this.mStartForegroundArgs[1] = new Notification();
            this.invokeMethod(this.mStartForeground, this.mStartForegroundArgs);
        } else {
            this.mSetForegroundArgs[0] = Boolean.TRUE;
            this.invokeMethod(this.mSetForeground, this.mSetForegroundArgs);
        }

    }

    public void stopForegroundCompat() {
        // Mirrors startForegroundCompat: stopForeground(true) when found, else
        // setForeground(false).
        if (this.mStopForeground != null) {
            this.mStopForegroundArgs[0] = Boolean.TRUE;
            this.invokeMethod(this.mStopForeground, this.mStopForegroundArgs);
        } else {
            this.mSetForegroundArgs[0] = Boolean.FALSE;
            this.invokeMethod(this.mSetForeground, this.mSetForegroundArgs);
        }

    }

    /**
     * Lets a client bound in the same process reach the service object directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public YYMediaService getService() {
            return YYMediaService.this;
        }
    }
}
