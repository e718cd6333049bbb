/*
 * Application object for the whole process. It owns the shared background executors, creates the
 * one ApiClient on first use, and tracks activity lifecycle to know when the app is visible.
 * Counts of started activities decide visibility and whether a foreground entry should trigger an
 * update check. Counts of resumed activities switch the foreground session refresh on and off; its
 * timers run on the main-thread handler and its work on the account executor.
 */
package ru.cydalor.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HbrApplication extends Application {
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    private ForegroundSessionRefresh sessionRefresh;
    final ExecutorService accountExecutor = Executors.newSingleThreadExecutor();
    final ExecutorService locationExecutor = Executors.newSingleThreadExecutor();
    private volatile ApiClient client;
    private int resumedActivities;
    /**
     * Posts to the main looper so the refresh object is only touched on the main thread; the null
     * check covers calls made before onCreate has built it.
     */
    void sessionChanged() { sessionHandler.post(() -> { if (sessionRefresh != null) sessionRefresh.sessionChanged(); }); }
    private volatile int startedActivities;
    private boolean changingConfiguration;
    private boolean updateCheckOnEntry = true;

    boolean isVisible() {
        return startedActivities > 0;
    }

    /**
     * Returns true once per foreground entry, then clears the flag, so only the first caller after
     * an entry sees it.
     */
    boolean consumeUpdateEntry() {
        boolean first = updateCheckOnEntry;
        updateCheckOnEntry = false;
        return first;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AutomaticUpdates.removeLegacyTasks(this);
        // With no preferred exit chosen, any pending exit-changed notification is cleared.
        if (ExitChoice.preferred(this).isEmpty()) VpnNotifications.clearExitChanged(this);
        sessionRefresh = new ForegroundSessionRefresh(new ForegroundSessionRefresh.Platform() {
            @Override public void later(Runnable action, long delay) { sessionHandler.postDelayed(action, delay); }
            @Override public void cancel(Runnable action) { sessionHandler.removeCallbacks(action); }
            @Override public void execute(Runnable action) { accountExecutor.execute(action); }
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            // Reports whether the device screen is interactive, as the power manager sees it.
            @Override public boolean interactive() { return getSystemService(PowerManager.class).isInteractive(); }
        }, () -> client().refreshSessionWhileVisible(sessionRefresh::active));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                // Only the move from zero to one started activity counts as an entry, and not when
                // the last stop was a configuration change such as rotation. The running service
                // is asked to poll on every start and stop.
                if (startedActivities++ == 0 && !changingConfiguration) updateCheckOnEntry = true;
                if (CydaLorService.running != null) CydaLorService.running.requestPoll();
            }
            @Override public void onActivityStopped(Activity activity) {
                // Records whether the stopping activity is being recreated; the next
                // onActivityStarted reads this.
                changingConfiguration = activity.isChangingConfigurations();
                startedActivities--;
                if (CydaLorService.running != null) CydaLorService.running.requestPoll();
            }
            // The first resumed activity turns refresh visibility on, and the last paused one
            // turns it off.
            @Override public void onActivityResumed(Activity activity) { if (++resumedActivities == 1) sessionRefresh.visible(true); }
            @Override public void onActivityPaused(Activity activity) { if (--resumedActivities == 0) sessionRefresh.visible(false); }
            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle saved) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Does not create the client; it returns "none" until something has called client().
     */
    String sessionDiagnostics() { return client == null ? "none" : client.foregroundSessionDiagnostics(); }

    /**
     * Builds the client on first use; construction can throw, and callers handle that.
     */
    ApiClient client() throws Exception {
        if (client == null) client = new ApiClient(new SecureState(this), this);
        return client;
    }
}
