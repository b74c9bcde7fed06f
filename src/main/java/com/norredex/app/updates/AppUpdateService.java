/*
 * Keeps a foreground notification alive while AppUpdateEngine prepares an update or a system
 * PackageInstaller session is installing one. onCreate registers the channel and enters the
 * foreground at once. onStartCommand cancels, starts preparation or only monitors, then restarts
 * one polling loop on the main thread. Every half second the loop reads the engine's static flags
 * and the active install session and rebuilds the notification under the same id. Once neither is
 * active, the loop stops the service, and destroying the service cancels any running preparation.
 */
package com.norredex.app.updates;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class AppUpdateService extends Service {
    private static final String CHANNEL = "private_apk_update_progress";
    static final String MONITOR_INSTALL = "monitor-install";
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Polls the update state and the system install session, refreshing the notification until both are idle.
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            PackageInstaller.SessionInfo install = AppUpdateEngine.activeInstallation(AppUpdateService.this);
            // With nothing running, the ongoing notice is removed first. If the update is ready
            // and the activity is not showing, a dismissible ready notice is posted under the same
            // id, so the user can still start the install.
            if (!AppUpdateEngine.busy && install == null) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                if (!AppUpdateActivity.visible && AppUpdateEngine.ready(AppUpdateService.this))
                    getSystemService(NotificationManager.class).notify(
                            AppUpdateEngine.NOTICE, notification(false, null).build());
                stopSelf();
                return;
            }
            getSystemService(NotificationManager.class).notify(
                    AppUpdateEngine.NOTICE, notification(true, install).build());
            // The same Runnable re-posts itself, so only one poll chain exists; onStartCommand
            // removes pending callbacks before posting, so repeated starts don't stack chains.
            handler.postDelayed(this, 500);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "앱 설치 진행",
                NotificationManager.IMPORTANCE_LOW
        ));
        // The service goes into the foreground right from onCreate, before any command is handled;
        // on Q and later the data-sync type is passed explicitly.
        Notification notice = notification(true, AppUpdateEngine.activeInstallation(this)).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
                AppUpdateEngine.NOTICE,
                notice,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );
        else startForeground(AppUpdateEngine.NOTICE, notice);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        // The cancel action comes from the notification's own button. Monitor requests never start
        // preparation, and preparation is also skipped while one runs, a check is in progress or
        // the engine reports it is waiting.
        if ("cancel".equals(action)) {
            if (AppUpdateEngine.busy) AppUpdateEngine.cancel();
        } else if (!MONITOR_INSTALL.equals(action) && !AppUpdateEngine.busy
                && !AppUpdateEngine.checking && !AppUpdateEngine.waiting(this))
            AppUpdateEngine.prepare(this);
        handler.removeCallbacks(watch);
        handler.post(watch);
        return START_NOT_STICKY;
    }

    private Notification.Builder notification(boolean active, PackageInstaller.SessionInfo install) {
        // A non-null session means Android's installer reports the progress: tapping opens the
        // activity in monitor mode, and no cancel action is added.
        boolean system = install != null;
        PendingIntent open = PendingIntent.getActivity(
                this,
                AppUpdateEngine.NOTICE,
                system ? new Intent(this, AppUpdateActivity.class)
                        .setAction(MONITOR_INSTALL)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        : AppUpdateActivity.prepared(this),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // A negative percent gives an indeterminate bar at 0 and a title without a number: -1
        // shows only the stage, while 42 shows the stage followed by "42%" and a bar at 42.
        int progress = system ? AppUpdateEngine.reportedInstallPercent(install) : AppUpdateEngine.percent;
        String stage = system ? "Android 설치 진행" : active ? "설치 준비 중" : "설치 준비 완료";
        String title = active && progress >= 0 ? stage + " " + progress + "%" : stage;
        Notification.Builder note = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()) + " · " + title)
                .setContentText(AppUpdateEngine.message)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .setAutoCancel(!active);
        if (active) {
            note.setProgress(100, Math.max(0, progress), progress < 0);
            if (!system) {
                PendingIntent cancel = PendingIntent.getService(this, AppUpdateEngine.NOTICE,
                        new Intent(this, AppUpdateService.class).setAction("cancel"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                note.addAction(new Notification.Action.Builder(null, "취소", cancel).build());
            }
        } else note.addAction(new Notification.Action.Builder(null, "설치", open).build());
        return note;
    }

    /**
     * The system calls this when the foreground service's allowed run time runs out, so
     * preparation is cancelled and the service leaves the foreground before stopping.
     */
    @Override public void onTimeout(int id, int type) {
        AppUpdateEngine.cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(watch);
        // Stopping the service, including the idle stop from the loop, must not leave preparation
        // running without its notification.
        if (AppUpdateEngine.busy) AppUpdateEngine.cancel();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
