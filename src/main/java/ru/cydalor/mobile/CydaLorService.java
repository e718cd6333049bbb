/*
 * Runs the VPN as a foreground service: it keeps a tunnel up for as long as the persisted wanted
 * flag is set, and brings it back after network changes, sleep or a silent stall. Intents and
 * system callbacks change fields and call requestPoll. requestPoll runs poll and tick on the
 * single timer thread, and each tick picks the physical network, samples tunnel statistics,
 * decides whether to restart and chooses the text to show. Server work (update and
 * checkSilentTunnel) runs on the application's accountExecutor, and the inFlight flag allows only
 * one such job at a time. Restarts run on the main handler through restartForNetwork, which takes
 * the tunnel down so that the next update can bring it up again, sometimes from a saved Handover
 * instead of a fresh prepare request.
 */
package ru.cydalor.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;
import org.json.JSONObject;

/**
 * Tunnel state is shared across three threads: the timer thread, the main looper and the account
 * executor. Calls that change backend state hold this service's monitor, and most other fields are
 * volatile so each thread sees the latest value.
 */
public final class CydaLorService extends GoBackend.VpnService {
    /**
     * The action strings are matched in onStartCommand, and onDestroy sends CONNECT with the
     * internal_restart extra to finish an interrupted restart.
     */
    static final String CONNECT = "ru.cydalor.CONNECT";
    static final String DISCONNECT = "ru.cydalor.DISCONNECT";
    static final String RECONFIGURE = "ru.cydalor.RECONFIGURE";
    /**
     * Set in onCreate and cleared in onDestroy, so buttonState can tell a live service from a
     * stopped one.
     */
    static volatile CydaLorService running;
    /**
     * The text shown to the user. buttonState reports "disconnected" only when this equals the
     * idle text and no service is running, so any other text left after a stop reads as an error.
     */
    static volatile String display = "VPN отключён";
    /**
     * The exit last reported by the server. acceptAdmission compares the new exit with it before
     * raising a change notice, and onDestroy clears it.
     */
    static volatile String selectedExit = "";
    /**
     * The user-facing notice about an exit switch, also sent as a separate notification by
     * acceptAdmission.
     */
    static volatile String exitNotice = "";
    /**
     * True only while tick judges the link CONFIRMED and silent recovery has not failed. A DOWN
     * state from the backend clears it between ticks.
     */
    static volatile boolean connected;
    /**
     * Recomputed by every tick from deadline and floored at zero, so it never goes negative after
     * the lease has passed.
     */
    static volatile long remainingSeconds;
    /**
     * The tunnel's total received byte counter from the last statistics read, reset to zero
     * whenever the tunnel is taken down.
     */
    static volatile long receivedBytes;

    /**
     * A single thread, so poll and tick never overlap, and pendingPoll is only replaced from this
     * thread.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Claimed with compareAndSet before update or checkSilentTunnel is queued, and released in
     * their finally blocks. This keeps server checks and silent probes from running together.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * Persisted under "wanted" in the "vpn" preferences, so a sticky restart with a null intent
     * resumes the tunnel from onCreate.
     */
    private volatile boolean wanted;
    private GoBackend backend;
    /**
     * The end of the admission lease in elapsedRealtime milliseconds, set by acceptAdmission or
     * from a Handover. Zero means there is no lease.
     */
    private volatile long deadline;
    /**
     * The elapsedRealtime of the last admission accepted while exits were available. Silent checks
     * require it to be under 60 seconds old, and the fallback and recovery paths require under 90
     * seconds.
     */
    private volatile long lastConfirmedAt;
    /**
     * The last confirmed admission. Renewal sends it back to the server, and its id and generation
     * must match later status replies.
     */
    private JSONObject admission;
    /**
     * A copy of the configuration the tunnel was last started with. restartForNetwork packs it
     * into a Handover, and it is cleared when access ends.
     */
    private JSONObject lastConfiguration;
    /**
     * Whether this service believes the backend tunnel is UP. It is refreshed from
     * backend.getState on each statistics read, and update uses it to choose between starting the
     * tunnel and renewing the lease.
     */
    private volatile boolean tunnelUp;
    /**
     * Consecutive update failures, capped at 3, passed to VpnSchedule.retryDelay to pace retries.
     */
    private int failures;
    private volatile long pollCount;
    private volatile long statisticsReads;
    /**
     * The elapsedRealtime before which tick skips reading statistics. Many paths set it to zero to
     * force a fresh read on the next tick.
     */
    private volatile long nextStatistics;
    private volatile long notificationUpdates;
    /**
     * Together with networkChangedAt, this asks tick to restart the tunnel once at least 2 seconds
     * have passed since that time. Setting networkChangedAt 2,000 ms in the past makes the restart
     * happen on the very next tick.
     */
    private volatile boolean networkChanged;
    private volatile long networkChangedAt;
    /**
     * Taken from the admission's renewal_owner. When it is true, update only reads status every 3
     * minutes and does not send renewals itself.
     */
    private volatile boolean serverRenews;
    /**
     * Set when the screen turns on, so the next statistics read becomes the receive baseline and
     * sleep-time traffic counts as no new data.
     */
    private volatile boolean resetReceiveBaseline;
    private static volatile long wakeRecoveries;
    /**
     * The newest peer handshake in epoch seconds, or -1 when there is none. tick reuses it on
     * ticks that skip the statistics read.
     */
    private long sampledHandshake = -1L;
    /**
     * Silent recovery belongs to this instance. Wake recovery, entry fallback and the handover are
     * static, so they outlive the service being recreated in the same process.
     */
    private final SilentRecovery silentRecovery = new SilentRecovery();
    private static final WakeRecovery wakeRecovery = new WakeRecovery();
    private static final EntryFallback entryFallback = new EntryFallback();
    private static volatile long silentChecks;
    private static volatile long silentSwitches;
    private static volatile long silentDuration;
    private static volatile String silentResult = "none";
    /**
     * Holds at most one saved tunnel snapshot. restartForNetwork fills it, and update consumes it
     * with getAndSet, so a snapshot is used at most once. A user CONNECT, DISCONNECT, RECONFIGURE,
     * revoke or terminal error clears it.
     */
    private static final AtomicReference<Handover> pendingHandover =
            new AtomicReference<>();
    private static volatile long handoverReuses;
    /**
     * After a reused handover, this forces the next server check whether or not
     * VpnSchedule.shouldCheckServer would ask for one.
     */
    private volatile boolean postHandoverCheck;
    /**
     * The timing fields below only feed observe, VpnDiagnostics and dump.
     */
    private volatile long lastPrepareMs;
    private volatile long lastAccountMs;
    private volatile long lastBackendMs;
    private volatile long tunnelStartedAt;
    private volatile long lastReadyMs = -1L;
    private volatile long lastPrepareRequestMs;
    private volatile long lastQueueMs;
    private volatile String lastHttpTiming = "";
    private volatile String lastPrepareStages = "";
    /**
     * Whether the server reported the exit network as "available". Silent checks, entry fallback,
     * wake recovery and handover all require it.
     */
    private volatile boolean exitsAvailable;
    /**
     * The admission's renew_after_seconds, clamped to 30 to 180 in acceptAdmission and passed to
     * VpnSchedule.renewDelay.
     */
    private int renewalSeconds = 60;

    /**
     * Registered in onCreate for screen on and off, and unregistered in onDestroy.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any screen event forces a statistics read on the next tick.
            nextStatistics = 0L;
            long now = SystemClock.elapsedRealtime();
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                wakeRecovery.screenOff(now);
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                wakeRecovery.screenOn(now);
                resetReceiveBaseline = true;
            }
            // When the server owns renewal, waking the screen asks for a status check at once
            // instead of waiting out the 3-minute interval.
            if (serverRenews && Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                nextCheck = 0L;
            }
            requestPoll();
        }
    };

    /**
     * Maps state to a button label, checked in priority order: no service, not wanted, an error,
     * no physical network, then connected or connecting.
     */
    static String buttonState() {
        CydaLorService service = running;
        // With no running service, any display other than the idle text (for example a terminal
        // reason) is reported as an error.
        if (service == null) {
            return display.equals("VPN отключён") ? "disconnected" : "error";
        }
        if (!service.wanted) return "disconnecting";
        if (!service.problem.isEmpty()) return "error";
        if (service.physicalNetwork.isEmpty()) return "waiting";
        return connected ? "connected" : "connecting";
    }

    /**
     * Sends a snapshot of the current state fields to VpnDiagnostics along with the event name,
     * detail and duration.
     */
    private void observe(String event, String detail, long durationMs) {
        VpnDiagnostics.record(this, event, instance, wanted, tunnelUp,
                connected, remainingSeconds, receivedBytes, handshakeAge,
                detail, durationMs);
    }

    /**
     * The tunnel object handed to every backend setState and statistics call.
     */
    private final Tunnel tunnel = new Tunnel() {
        @Override
        public String getName() {
            return "hbr-mobile";
        }

        @Override
        public void onStateChange(State newState) {
            // Only connected is cleared here. tunnelUp keeps its value until the next statistics
            // read asks the backend for its state.
            if (newState == State.DOWN) connected = false;
        }
    };
    /**
     * The elapsedRealtime at which tick may queue the next server check. Zero means as soon as
     * possible.
     */
    private volatile long nextCheck;
    /**
     * Zero while connected. Otherwise it marks when the current unconfirmed period began, which
     * poll passes to VpnSchedule.pollDelay.
     */
    private volatile long unconfirmedSince;
    /**
     * The Network.toString of the chosen non-VPN internet network, or empty when there is none. A
     * change of this string is what counts as a network change.
     */
    private volatile String physicalNetwork = "";
    /**
     * Tells the next tick to rescan the networks. It starts true, so the first tick always scans.
     */
    private volatile boolean networksDirty = true;
    private volatile boolean destroyed;
    /**
     * The next scheduled poll. requestPoll cancels it before polling early, so only one scheduled
     * chain stays alive.
     */
    private ScheduledFuture<?> pendingPoll;
    private String lastNotification = "";
    /**
     * True from the moment a restart is posted until 500 ms after the tunnel is down. While it is
     * set, tick shows the restart text, and update and silent checks back off.
     */
    private volatile boolean restarting;
    /**
     * Marks a restart caused by a real physical network switch. Only this flag or localPortRestart
     * lets restartForNetwork save a Handover.
     */
    private volatile boolean physicalHandover;
    /**
     * Set when entry fallback chooses a local port retry. It also allows a Handover, and
     * restartForNetwork clears it.
     */
    private volatile boolean localPortRestart;
    /**
     * True when the prepared configuration has a fallback port other than zero, which is a
     * condition for EntryFallback.canRecover.
     */
    private volatile boolean alternativeAvailable;
    private volatile long previousRx;
    /**
     * The elapsedRealtime of the last tick that saw the receive counter grow, or -1 when unknown.
     * A gap of 30 seconds or less counts as recent traffic for VpnLinkState.
     */
    private volatile long lastReceiveAt = -1L;
    /**
     * The age in seconds of the newest handshake, measured on the wall clock, or -1 when no
     * handshake exists.
     */
    private long handshakeAge = -1L;
    /**
     * Posted with a 100 ms delay and reset on every network event, so a burst of events leads to
     * one rescan 100 ms after the last event.
     */
    private final Runnable networkUpdate = () -> {
        if (!destroyed) {
            networksDirty = true;
            requestPoll();
        }
    };
    /**
     * Registered with mainHandler, so every callback runs on the main thread, where the runnables
     * it reschedules also run.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    changed();
                }

                @Override
                public void onLost(Network network) {
                    changed();
                }

                @Override
                public void onCapabilitiesChanged(Network network,
                                                  NetworkCapabilities capabilities) {
                    changed();
                }

                // Every event pushes both runnables back, so neither fires until the events stop.
                private void changed() {
                    mainHandler.removeCallbacks(networkUpdate);
                    mainHandler.postDelayed(networkUpdate, 100L);
                    // Poll once more after the burst of network events has settled.
                    mainHandler.removeCallbacks(networkSettled);
                    mainHandler.postDelayed(networkSettled, 2300L);
                }
            };
    /**
     * The late poll after a burst. It does not mark the networks dirty, so it only re-evaluates
     * the network chosen by the earlier rescan.
     */
    private final Runnable networkSettled = this::requestPoll;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A user-facing error, empty when there is none. A non-empty value blocks silent checks, entry
     * fallback, wake recovery and handover reuse, and makes buttonState report an error.
     */
    private volatile String problem = "";
    /**
     * Set when the server denies access for good. After the stop it replaces the idle text, and a
     * new CONNECT clears it.
     */
    private volatile String terminalReason = "";
    private volatile String restartMessage = "Сеть изменилась. Переподключаю VPN";
    /**
     * The elapsedRealtime at construction, passed to VpnDiagnostics so events from different
     * service instances can be told apart.
     */
    private final long instance = SystemClock.elapsedRealtime();

    /**
     * Queues an immediate poll on the timer thread. It may be called from any thread. After
     * shutdownNow the executor rejects the task, and the rejection is ignored.
     */
    void requestPoll() {
        if (destroyed) return;
        try {
            timer.execute(() -> {
                if (destroyed) return;
                // cancel(false) cannot interrupt a running poll, but since both run on this single
                // thread, the scheduled poll is never running at this moment.
                if (pendingPoll != null) pendingPoll.cancel(false);
                poll();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * The finally block reschedules even if tick throws, so one failed tick does not stop the
     * watchdog.
     */
    private void poll() {
        if (destroyed) return;
        try {
            tick();
        } finally {
            if (!destroyed) {
                long now = SystemClock.elapsedRealtime();
                // The start of the unconfirmed period is recorded on the first tick that is not
                // connected, and cleared on any connected tick.
                if (connected) unconfirmedSince = 0L;
                else if (unconfirmedSince == 0L) unconfirmedSince = now;
                // VpnSchedule chooses the base delay from the wanted, network, screen, visibility,
                // link and problem state. The lines below only ever shorten it.
                long delay = VpnSchedule.pollDelay(wanted,
                        !physicalNetwork.isEmpty(),
                        getSystemService(PowerManager.class).isInteractive(),
                        ((HbrApplication) getApplication()).isVisible(),
                        connected, !problem.isEmpty(),
                        Math.max(0, now - unconfirmedSince));
                // A negative delay schedules nothing. The next poll then waits for requestPoll
                // from a network or screen event, an intent or a finished request.
                if (delay >= 0) {
                    long statisticsDelay = VpnSchedule.untilStatistics(delay, now,
                            nextStatistics, tunnelUp, connected);
                    long fallbackDelay = entryFallback.nextCheckDelay(now);
                    // A pending entry fallback check pulls both the wake-up and nextStatistics
                    // forward, so the tick at that time actually takes a sample for EntryFallback.
                    if (fallbackDelay > 0
                            && entryFallback.canRecover(alternativeAvailable)
                            && tunnelUp && !networkChanged && !restarting
                            && problem.isEmpty()) {
                        statisticsDelay = Math.min(statisticsDelay, fallbackDelay);
                        nextStatistics = Math.min(nextStatistics, now + fallbackDelay);
                    }
                    // The server check deadline only matters when no request is running, because
                    // update and checkSilentTunnel call requestPoll when they finish.
                    if (!inFlight.get() && nextCheck > now) {
                        statisticsDelay = Math.min(statisticsDelay, nextCheck - now);
                    }
                    // Waking at the deadline lets remainingSeconds and the expired state appear on
                    // time.
                    if (deadline > now) statisticsDelay = Math.min(statisticsDelay, deadline - now);
                    if (networkChanged && !restarting) {
                        // Let the network change settle before judging the old tunnel.
                        long settlingDelay = Math.max(1_000L,
                                networkChangedAt + 2_000L - now);
                        statisticsDelay = Math.min(statisticsDelay, settlingDelay);
                    }
                    try {
                        // Delays are floored at 250 ms. For example, a server check due in 100 ms
                        // is polled at 250 ms, and a network change at t=10,000 seen at t=10,500
                        // gives max(1,000, 1,500) = 1,500 ms.
                        pendingPoll = timer.schedule(this::poll, Math.max(250L, statisticsDelay),
                                TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Enters the foreground at once with a preparing notification, restores wanted, then starts
     * watching networks and the screen before the first poll.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        getSystemService(NotificationManager.class).cancel(VpnNotifications.IDLE);
        // From Android 14 the foreground start passes the system-exempted service type. Older
        // releases use the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification("Подготовка защищённого подключения"),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(1, notification("Подготовка защищённого подключения"));
        }
        backend = new GoBackend(this);
        // A sticky restart arrives with a null intent, so this restored flag alone decides whether
        // the tunnel comes back.
        wanted = getSharedPreferences("vpn", MODE_PRIVATE).getBoolean("wanted", false);
        observe("create", "", 0L);
        // Requiring NOT_VPN keeps the service's own tunnel from triggering network changes.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(), networkCallback, mainHandler);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // From Android 13 the receiver must be registered as not exported. Older releases only
        // have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver,
                screenFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, screenFilter);
        requestPoll();
    }

    /**
     * Handles RECONFIGURE, DISCONNECT and CONNECT. Any other intent, including null, only returns
     * START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A settings change forces a full restart without a handover, since physicalHandover is
        // false and the saved snapshot is dropped.
        if (intent != null && RECONFIGURE.equals(intent.getAction()) && wanted) {
            physicalHandover = false;
            pendingHandover.set(null);
            restartMessage = "Применяю настройки. Переподключаю VPN";
            networkChanged = true;
            // Backdating by 2,000 ms satisfies the settle check in tick, so the restart starts on
            // the very next tick.
            networkChangedAt = SystemClock.elapsedRealtime() - 2_000L;
            requestPoll();
        }
        // Explicit disconnect: the flag is persisted, the tunnel is taken down under the service
        // monitor, the idle notification is shown and the service stops without being sticky.
        if (intent != null && DISCONNECT.equals(intent.getAction())) {
            physicalHandover = false;
            pendingHandover.set(null);
            observe("disconnect_request", "explicit_command", 0L);
            wanted = false;
            getSharedPreferences("vpn", MODE_PRIVATE).edit()
                    .putBoolean("wanted", false).apply();
            // This is the same monitor held by restartForNetwork, stopRevokedTunnel and update's
            // tunnel start, so a disconnect cannot interleave with those calls. If setState fails,
            // the counters keep their values and only problem is set.
            synchronized (CydaLorService.this) {
                try {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                    tunnelUp = false;
                    deadline = 0L;
                    connected = false;
                    remainingSeconds = 0L;
                    receivedBytes = 0L;
                    previousRx = 0L;
                    lastReceiveAt = -1L;
                } catch (Exception e) {
                    problem = "Не удалось завершить отключение VPN";
                }
            }
            // A terminal reason left by a denied admission is kept as the shown text instead of
            // the idle text.
            display = terminalReason.isEmpty()
                    ? "VPN отключён" : terminalReason;
            stopForeground(STOP_FOREGROUND_REMOVE);
            VpnNotifications.idle(this, display);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Starts or resumes the tunnel and resets the schedule fields, so the next tick rescans
        // networks, reads statistics and checks the server at once.
        if (intent != null && CONNECT.equals(intent.getAction())) {
            // Only the restart sent by onDestroy carries internal_restart. It keeps the pending
            // handover so the new instance can reuse the old tunnel configuration.
            if (!intent.getBooleanExtra("internal_restart", false)) {
                pendingHandover.set(null);
            }
            // Entry fallback state is reset only for a user connect from the off state. A repeated
            // connect while already wanted keeps what was learned.
            if (!intent.getBooleanExtra("internal_restart", false)
                    && !wanted) {
                entryFallback.reset();
            }
            terminalReason = "";
            wanted = true;
            nextCheck = 0L;
            nextStatistics = 0L;
            unconfirmedSince = 0L;
            lastNotification = "";
            networksDirty = true;
            getSharedPreferences("vpn", MODE_PRIVATE).edit()
                    .putBoolean("wanted", true).apply();
            getSystemService(NotificationManager.class).cancel(VpnNotifications.IDLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification("Подготовка защищённого подключения"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(1, notification("Подготовка защищённого подключения"));
            }
            requestPoll();
        }
        // Sticky, so the system recreates the service after it is killed, and onCreate resumes the
        // tunnel from the stored wanted flag.
        return START_STICKY;
    }

    /**
     * One watchdog step on the timer thread. It either starts a restart and returns early, or
     * computes the link state, display text and next server check.
     */
    private void tick() {
        if (destroyed || !wanted) return;
        pollCount++;
        long now = SystemClock.elapsedRealtime();
        // Integer division floors the result. For example, deadline 95,500 and now 90,000 give 5
        // seconds, and a zero deadline gives a negative value that is clamped to 0.
        remainingSeconds = Math.max(0, (deadline - now) / 1000L);
        // The rescan runs only after a network callback or a CONNECT, because the flag is cleared
        // before the scan.
        if (networksDirty) {
            networksDirty = false;
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            Network selected = null;
            int selectedScore = -1;
            // Only non-VPN networks with internet access take part.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
                // Validated Wi-Fi scores 24, validated cellular 16, unvalidated Wi-Fi 8 and
                // unvalidated cellular 0. Ties keep the network found first, because the
                // comparison is strict.
                int score = (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 16 : 0)
                        + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 8 : 0);
                // Prefer validated physical networks, and Wi-Fi among equals.
                if (score > selectedScore) {
                    selectedScore = score;
                    selected = network;
                }
            }
            // The Network's string form serves as its identity here, and checkSilentTunnel matches
            // on it later.
            String current = selected == null ? "" : selected.toString();
            if (!current.equals(physicalNetwork)) {
                restartMessage = "Сеть изменилась. Переподключаю VPN";
                // A running tunnel is restarted on the new network. When the tunnel is down, the
                // restart flag stays off, but physicalHandover is still set.
                if (tunnelUp) networkChanged = true;
                physicalHandover = true;
                networkChangedAt = now;
                physicalNetwork = current;
                entryFallback.network(current);
                // No old statistics may influence the new network.
                nextStatistics = 0L;
                unconfirmedSince = now;
                nextCheck = 0L;
                observe("network_change", selected == null ? "no_network"
                        : "network_available", 0L);
            }
        }
        // Each branch sets both connected and display, so the notification below always reflects
        // the state chosen here.
        if (!wanted) {
            connected = false;
            display = terminalReason.isEmpty()
                    ? "VPN отключён" : terminalReason;
        } else if (physicalNetwork.isEmpty()) {
            connected = false;
            display = "Нет интернета. VPN восстановится после появления сети";
        } else if (networkChanged || restarting) {
            connected = false;
            display = restartMessage;
            if (!restarting && now - networkChangedAt >= 2_000L
                    && !inFlight.get()) {
                restarting = true;
                mainHandler.post(this::restartForNetwork);
            }
        } else {
            // Starts from the handshake sampled earlier, so ticks without a read still judge the
            // link on the last known value.
            long latestHandshake = sampledHandshake;
            boolean sampled = false;
            try {
                // Statistics are read only while the tunnel is believed up and the next read is
                // due.
                if (tunnelUp && now >= nextStatistics) {
                    synchronized (CydaLorService.this) {
                        // The backend is queried under the same monitor as its setState callers,
                        // so a read cannot race a restart or a disconnect.
                        tunnelUp = backend.getState(tunnel) == Tunnel.State.UP;
                        Statistics statistics = backend.getStatistics(tunnel);
                        statisticsReads++;
                        // Takes the newest handshake over all peers in seconds. With no peers it
                        // stays -1.
                        latestHandshake = -1L;
                        for (Key peer : statistics.peers()) {
                            latestHandshake = Math.max(latestHandshake,
                                    statistics.peer(peer).latestHandshakeEpochMillis() / 1000);
                        }
                        receivedBytes = statistics.totalRx();
                        silentRecovery.sample(now, receivedBytes,
                                statistics.totalTx());
                        sampled = true;
                        // After the screen turns on, the freshly sampled
                        // counter becomes the new receive baseline.
                        if (resetReceiveBaseline) {
                            previousRx = receivedBytes;
                            lastReceiveAt = -1L;
                            resetReceiveBaseline = false;
                        }
                        sampledHandshake = latestHandshake;
                        // The next read time is derived from a poll delay computed as if wanted
                        // and online, then adjusted for the tunnel's age. The age is -1 before any
                        // tunnel has started.
                        long statisticsPollDelay = VpnSchedule.pollDelay(true,
                                true,
                                getSystemService(PowerManager.class).isInteractive(),
                                ((HbrApplication) getApplication()).isVisible(),
                                connected, !problem.isEmpty(),
                                Math.max(0, now - unconfirmedSince));
                        nextStatistics = now + VpnSchedule.statisticsDelay(
                                statisticsPollDelay,
                                getSystemService(PowerManager.class).isInteractive(),
                                ((HbrApplication) getApplication()).isVisible(),
                                connected, !problem.isEmpty(),
                                tunnelStartedAt > 0 ? now - tunnelStartedAt : -1L);
                    }
                }
            } catch (Exception ignored) {
            }
            // A counter that fell (for example after a reset) or a down tunnel clears the receive
            // time. Growth stamps it: previousRx 1,000 and receivedBytes 1,500 set lastReceiveAt
            // to now, while an equal count leaves it unchanged.
            if (!tunnelUp || receivedBytes < previousRx) lastReceiveAt = -1L;
            else if (receivedBytes > previousRx) lastReceiveAt = now;
            previousRx = receivedBytes;
            // Wall clock seconds minus handshake seconds. A clock at 5,000 s and a handshake at
            // 4,940 s give an age of 60.
            handshakeAge = latestHandshake > 0
                            ? System.currentTimeMillis() / 1000 - latestHandshake
                            : -1L;
            // Success is remembered only when this very tick read statistics, saw a handshake and
            // more than 256 received bytes, and saw the counter grow just now.
            if (sampled && latestHandshake > 0 && receivedBytes > 256L
                    && lastReceiveAt == now) {
                entryFallback.rememberSuccess(now);
            }
            // Silent probing needs a fresh sample, a live lease, available exits and no pending
            // restart or problem.
            if (sampled && silentRecovery.due(now) && wanted && tunnelUp
                    && !networkChanged
                    && !restarting && deadline > now && exitsAvailable
                    && problem.isEmpty()) {
                // When the admission has not been confirmed within 60 seconds, an immediate server
                // check runs first instead of a probe.
                if (now - lastConfirmedAt >= 60_000L) {
                    nextCheck = 0L;
                } else if (inFlight.compareAndSet(false, true)) {
                    silentRecovery.started(now);
                    long startedTunnel = tunnelStartedAt;
                    String startedNetwork = physicalNetwork;
                    ((HbrApplication) getApplication()).accountExecutor.execute(() ->
                            checkSilentTunnel(startedTunnel, startedNetwork));
                }
            }
            // Entry fallback only acts on ticks that actually sampled the handshake.
            if (sampled) {
                boolean handshakeSeen = latestHandshake > 0L;
                // Recovery requires a fallback option, a live lease, available exits, no problem,
                // no running request, and a confirmation less than 90 seconds old.
                boolean recoveryEligible = entryFallback.canRecover(
                        alternativeAvailable)
                        && wanted && tunnelUp && deadline > now
                        && exitsAvailable && problem.isEmpty()
                        && !inFlight.get()
                        && now - lastConfirmedAt < 90_000L;
                // When EntryFallback calls for a switch, the restart starts at once. restarting is
                // set here and the restart is posted directly instead of waiting for the next
                // tick.
                if (entryFallback.sample(now, handshakeSeen,
                        recoveryEligible)) {
                    boolean localRetry =
                            entryFallback.localPortAction();
                    localPortRestart = localRetry;
                    restartMessage = localRetry
                            ? "Повторяем подключение VPN"
                            : "Пробуем резервный вход VPN";
                    physicalHandover = false;
                    networkChanged = true;
                    // Backdated, so the settle check never delays this restart.
                    networkChangedAt = now - 2_000L;
                    connected = false;
                    display = restartMessage;
                    observe("entry_fallback",
                            localRetry ? "local_port_retry"
                                    : "no_initial_handshake", 0L);
                    restarting = true;
                    mainHandler.post(this::restartForNetwork);
                    // The early return skips the link evaluation and the notification update. The
                    // next tick shows the restart text, because restarting is now set.
                    return;
                }
            }
            // Wake recovery does not set restarting. It only flags a network change that is
            // already settled, so the next tick starts the restart through the networkChanged
            // branch.
            if (sampled && wakeRecovery.sample(now, receivedBytes, handshakeAge,
                    lastConfirmedAt, serverRenews && wanted && tunnelUp
                    && deadline > now
                    && exitsAvailable && problem.isEmpty() && !inFlight.get()
                    && getSystemService(PowerManager.class).isInteractive())) {
                restartMessage = "Восстанавливаем VPN после сна";
                physicalHandover = false;
                networkChanged = true;
                networkChangedAt = now - 2_000L;
                connected = false;
                display = restartMessage;
                observe("wake_recovery", "stale_tunnel", 0L);
                wakeRecoveries++;
                return;
            }
            // A missing handshake is passed as Long.MAX_VALUE so VpnLinkState treats it as
            // infinitely old. Recent traffic means a receive within the last 30 seconds.
            VpnLinkState.State linkState = VpnLinkState.evaluate(tunnelUp, remainingSeconds,
                    exitsAvailable, latestHandshake <= 0 ? Long.MAX_VALUE
                            : handshakeAge,
                    lastReceiveAt >= 0 && now - lastReceiveAt <= 30_000L);
            // A failed silent check keeps the link unconfirmed even when VpnLinkState would report
            // CONFIRMED.
            connected = linkState == VpnLinkState.State.CONFIRMED
                    && !silentRecovery.failed();
            // Records once per tunnel start how long it took to become confirmed. update resets it
            // to -1 on each start.
            if (connected && lastReadyMs < 0 && tunnelStartedAt > 0) {
                lastReadyMs = now - tunnelStartedAt;
            }
            // Text priority: silent failure first, then connected, then a problem, then a text
            // chosen by the link state.
            display = silentRecovery.failed() ? "VPN не передаёт данные. Повторим проверку"
                    : connected ? "VPN подключён"
                    : !problem.isEmpty() ? problem
                    : switch (linkState) {
                        case DOWN -> "Подключаем VPN";
                        case EXPIRED -> "Восстанавливаем VPN";
                        case EXITS_UNKNOWN -> "Состояние VPN ещё не подтверждено";
                        default -> "VPN включён. Связь пока не подтверждена";
                    };
            // A problem that did not break the link is still shown under the connected text.
            if (connected && !problem.isEmpty()) display += "\n" + problem;
            // While the status cannot be checked and exits are unknown, the extra line depends on
            // whether the lease still has time left.
            if (!exitsAvailable && problem.startsWith("Не удалось проверить")) {
                display += remainingSeconds > 0
                        ? "\nПовторим проверку автоматически"
                        : "\nДопуск истёк. Восстанавливаем доступ";
            }
            // A server check is queued when it is due and either a handover needs verifying or
            // VpnSchedule asks for one, provided inFlight can be claimed.
            if (now >= nextCheck
                    && (postHandoverCheck || VpnSchedule.shouldCheckServer(
                            serverRenews, tunnelUp,
                            getSystemService(PowerManager.class).isInteractive(),
                            networkChanged))
                    && inFlight.compareAndSet(false, true)) {
                // A provisional 30-second gap. update replaces it with the real next check time
                // when it finishes.
                nextCheck = now + 30_000L;
                ((HbrApplication) getApplication()).accountExecutor.execute(() -> {
                    lastQueueMs = SystemClock.elapsedRealtime() - now;
                    VpnDiagnostics.timing(this, "vpn_timing", "queue", SystemClock.elapsedRealtime() - now, 0);
                    update();
                });
            }
        }
        // The notification is reposted only when the text changes, which also keeps the update
        // counter meaningful.
        if (wanted && !display.equals(lastNotification)) {
            lastNotification = display;
            getSystemService(NotificationManager.class).notify(1,
                    notification(display));
            notificationUpdates++;
        }
        // A periodic diagnostic sample every 5 minutes. nextObservation starts at zero, so the
        // first tick records one.
        if (now >= nextObservation) {
            nextObservation = now + 300_000L;
            observe("sample", "", 0L);
        }
    }

    /**
     * Runs on the main thread under the service monitor. It may save a Handover, then takes the
     * tunnel down, and 500 ms later clears the restart flags so the next update brings the tunnel
     * up again.
     */
    private synchronized void restartForNetwork() {
        if (destroyed || !wanted) {
            restarting = false;
            return;
        }
        try {
            long now = SystemClock.elapsedRealtime();
            pendingHandover.set(null);
            // A snapshot is saved only for a physical switch or a local port retry, only with a
            // configuration and admission on hand, and only when HandoverPolicy allows it. The
            // earlier clear means a refused policy leaves no stale snapshot.
            if ((physicalHandover || localPortRestart) && lastConfiguration != null
                    && admission != null
                    && HandoverPolicy.allowed(now, deadline,
                    lastConfirmedAt, now, true, !physicalNetwork.isEmpty(),
                    exitsAvailable && problem.isEmpty())) {
                pendingHandover.set(new Handover(lastConfiguration.toString(),
                        admission.toString(),
                        configuredDevice, configuredPublicKey, physicalNetwork,
                        deadline, lastConfirmedAt, now, serverRenews,
                        renewalSeconds, selectedExit));
            }
            // Both reasons are cleared so that a later, unrelated restart does not save a handover
            // by mistake.
            physicalHandover = false;
            localPortRestart = false;
            // Counters and the sampled handshake are reset along with the tunnel, so no reading
            // from the old tunnel carries over to the new one.
            backend.setState(tunnel, Tunnel.State.DOWN, null);
            tunnelUp = false;
            deadline = 0L;
            connected = false;
            receivedBytes = 0L;
            previousRx = 0L;
            lastReceiveAt = -1L;
            sampledHandshake = -1L;
            // If onDestroy runs during these 500 ms, it removes this callback and restarts the
            // service itself, because restarting is still true.
            mainHandler.postDelayed(() -> {
                if (!destroyed && wanted) {
                    networkChanged = false;
                    restarting = false;
                    problem = "";
                    nextCheck = 0L;
                    nextStatistics = 0L;
                    requestPoll();
                }
            }, 500L);
        } catch (Exception e) {
            // After a failure at t=100,000, networkChangedAt becomes 128,000, so the 2-second
            // settle check lets tick retry at t=130,000 or later.
            restarting = false;
            // Keep the failure visible and retry the restart about 30 seconds later.
            networkChangedAt = SystemClock.elapsedRealtime() + 28_000L;
            problem = "Не удалось переподключить VPN. Повторяю попытку";
        }
    }

    /**
     * Runs on the account executor while holding inFlight. It probes through the tunnel, then
     * checks the direct network, then probes the tunnel again, and only then judges the tunnel
     * dead.
     */
    private void checkSilentTunnel(long startedTunnelAt,
                                   String startedNetwork) {
        long startedAt = SystemClock.elapsedRealtime();
        // The receive counter at the start. The final verdict compares it with a live read, and
        // any growth cancels the failure.
        long receivedAtStart = receivedBytes;
        try {
            Network vpn = null;
            Network direct = null;
            ConnectivityManager manager =
                    getSystemService(ConnectivityManager.class);
            // Keeps the last VPN-transport network found, and the non-VPN network whose string
            // matches the one recorded when the check started.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities =
                        manager.getNetworkCapabilities(network);
                if (capabilities == null) continue;
                if (capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)) vpn = network;
                // The physical network the check was started for.
                if (network.toString().equals(startedNetwork)
                        && capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    direct = network;
                }
            }
            // With either network missing, or the tunnel state changed since the check started, no
            // judgement is made.
            if (vpn == null || direct == null
                    || !silentCurrent(startedTunnelAt, startedNetwork)) return;
            silentChecks++;
            // The first probe goes through the tunnel. Its outcome is stored for dump.
            TunnelReachability.Result result = TunnelReachability.check(vpn);
            silentResult = "vpn_first_" + result;
            // An unavailable check is not evidence against the tunnel.
            if (result == TunnelReachability.Result.UNAVAILABLE) return;
            if (result == TunnelReachability.Result.OK) {
                silentRecovery.result(false);
                observe("silent_check", "tunnel_ok",
                        SystemClock.elapsedRealtime() - startedAt);
                return;
            }
            // A failed tunnel probe counts only if the direct network works. Otherwise the
            // physical network, not the tunnel, is the likely cause.
            if (!silentCurrent(startedTunnelAt, startedNetwork)
                    || TunnelReachability.check(direct) != TunnelReachability.Result.OK) {
                silentResult = "direct_unavailable";
                observe("silent_check", "direct_unavailable",
                        SystemClock.elapsedRealtime() - startedAt);
                return;
            }
            // A second tunnel probe, run after the direct network proved reachable.
            result = TunnelReachability.check(vpn);
            silentResult = "vpn_second_" + result;
            if (result == TunnelReachability.Result.UNAVAILABLE) return;
            if (result == TunnelReachability.Result.OK) {
                silentRecovery.result(false);
                observe("silent_check", "tunnel_recovered",
                        SystemClock.elapsedRealtime() - startedAt);
                return;
            }
            // The verdict runs on the main thread, where restartForNetwork is called directly. The
            // finally below can release inFlight before this posted code runs.
            mainHandler.post(() -> {
                if (!silentCurrent(startedTunnelAt, startedNetwork)) return;
                try {
                    // Traffic received since the check started means the tunnel works.
                    if (backend.getStatistics(tunnel).totalRx() > receivedAtStart) {
                        return;
                    }
                } catch (Exception ignored) {
                    return;
                }
                // Marks silent recovery as failed and drops connected, so tick shows the no-data
                // text until a later result clears it.
                silentRecovery.result(true);
                connected = false;
                boolean fresh = SystemClock.elapsedRealtime() - lastConfirmedAt < 90_000L;
                // A switch is made only when EntryFallback judges the established tunnel failed
                // and recovery is allowed: a fallback option, a confirmation under 90 seconds old,
                // available exits and no problem.
                if (entryFallback.establishedFailure(entryFallback.canRecover(
                        alternativeAvailable) && fresh
                        && exitsAvailable && problem.isEmpty())) {
                    boolean localRetry =
                            entryFallback.localPortAction();
                    localPortRestart = localRetry;
                    silentResult = localRetry ? "local_port_retry"
                            : "alternate_entry";
                    silentSwitches++;
                    restartMessage = localRetry
                            ? "Восстанавливаем передачу данных VPN"
                            : "Восстанавливаем VPN через резервный вход";
                    physicalHandover = false;
                    networkChanged = true;
                    networkChangedAt = SystemClock.elapsedRealtime() - 2_000L;
                    restarting = true;
                    observe("silent_recovery",
                            silentResult,
                            SystemClock.elapsedRealtime() - startedAt);
                    restartForNetwork();
                    return;
                }
                observe("silent_check", "tunnel_failed",
                        SystemClock.elapsedRealtime() - startedAt);
                requestPoll();
            });
        } finally {
            silentDuration = SystemClock.elapsedRealtime() - startedAt;
            // inFlight is always released, and a fresh statistics read and poll follow, whatever
            // the outcome.
            inFlight.set(false);
            nextStatistics = 0L;
            // Hand control back to the polling watchdog.
            requestPoll();
        }
    }

    /**
     * True only while the same tunnel instance (the same start time) runs on the same physical
     * network with a live lease, and no restart is pending.
     */
    private boolean silentCurrent(long startedTunnelAt,
                                  String startedNetwork) {
        return !destroyed && wanted && tunnelUp && !restarting
                && !networkChanged
                && tunnelStartedAt == startedTunnelAt
                && physicalNetwork.equals(startedNetwork)
                && deadline > SystemClock.elapsedRealtime();
    }

    /**
     * Runs on the account executor while holding inFlight. A down tunnel is started from a saved
     * handover or a fresh prepare request. An up tunnel has its admission renewed or checked, and
     * every outcome sets nextCheck.
     */
    private void update() {
        long requestStarted = SystemClock.elapsedRealtime();
        try {
            // Any restart or network change wins, and the check runs again after it has settled.
            if (destroyed || !wanted || restarting || networkChanged) return;
            ApiClient client = ((HbrApplication) getApplication()).client();
            boolean handover = false;
            // The tunnel-down path: get a configuration and admission, then start the backend.
            if (!tunnelUp) {
                // getAndSet consumes the snapshot, so it is tried once even if this attempt fails.
                Handover pending = pendingHandover.getAndSet(null);
                // The public key derived from the current private key must match the snapshot's
                // key before the snapshot can be reused.
                String publicDeviceKey =
                        new KeyPair(client.vpnPrivateKey())
                                .getPublicKey().toBase64();
                JSONObject body;
                // Reuse needs HandoverPolicy's approval with the saved times, the same device and
                // key, a local UI scope of "full", and the same physical network.
                if (pending != null
                        && HandoverPolicy.allowed(SystemClock.elapsedRealtime(),
                        pending.deadline, pending.confirmed, pending.saved,
                        pending.device.equals(client.deviceId())
                                && pending.publicKey.equals(publicDeviceKey)
                                && "full".equals(client.localUiState()
                                .optString("scope")),
                        pending.network.equals(physicalNetwork), true)) {
                    // The saved configuration and admission are restored without any HTTP call.
                    // acceptAdmission is skipped, and an immediate server check verifies the lease
                    // afterwards.
                    body = new JSONObject()
                            .put("configuration", new JSONObject(pending.configuration));
                    admission = new JSONObject(pending.admission);
                    deadline = pending.deadline;
                    lastConfirmedAt = pending.confirmed;
                    serverRenews = pending.serverRenews;
                    renewalSeconds = pending.renewalSeconds;
                    selectedExit = pending.selectedExit;
                    exitsAvailable = true;
                    networkStatus = "available";
                    handover = true;
                    handoverReuses++;
                    lastPrepareStages = "handover_reuse:no_http";
                    lastPrepareMs = 0L;
                    lastAccountMs = 0L;
                    lastPrepareRequestMs = 0L;
                    lastHttpTiming = "";
                } else {
                    // The finally keeps the request stages for dump even when prepareVpn throws.
                    try {
                        body = client.prepareVpn();
                    } finally {
                        lastPrepareStages = client.vpnStages;
                    }
                    lastPrepareMs = SystemClock.elapsedRealtime() - requestStarted;
                    lastAccountMs = client.vpnAccountMs;
                    lastPrepareRequestMs = client.vpnPrepareRequestMs;
                    lastHttpTiming = client.vpnHttpTiming;
                    VpnDiagnostics.timing(this, "vpn_timing", "prepare",
                        SystemClock.elapsedRealtime() - requestStarted, 0);
                }
                // A reply without a configuration is treated as still preparing, and the catch
                // block schedules a retry.
                if (!body.has("configuration")) throw new ApiClient.ApiError("VPN_PREPARING");
                JSONObject configuration = body.getJSONObject("configuration");
                // A fallback port other than zero makes an alternative entry available to
                // EntryFallback.
                alternativeAvailable =
                        AwgConfiguration.fallbackPort(configuration) != 0;
                String configurationText = configuration.toString();
                // EntryFallback picks the entry for this network and configuration before parsing,
                // and its choice decides which entry the parsed config uses.
                entryFallback.selectInitial(physicalNetwork, configurationText,
                        alternativeAvailable,
                        SystemClock.elapsedRealtime());
                Config parsedConfig = AwgConfiguration.parse(configuration,
                        client.vpnPrivateKey(), entryFallback.alternative());
                Config config = SplitTunnelSettings.apply(
                        this, parsedConfig);
                // A fresh admission is accepted before the backend starts. An expired lease,
                // whether fresh or from the handover, aborts the start.
                if (!handover) acceptAdmission(body, requestStarted);
                if (deadline <= SystemClock.elapsedRealtime()) {
                    throw new ApiClient.ApiError("VPN_ADMISSION_EXPIRED");
                }
                // The flags are checked again under the monitor, because a restart or disconnect
                // may have begun during the network request.
                synchronized (CydaLorService.this) {
                    if (destroyed || !wanted || restarting || networkChanged) return;
                    long backendStarted = SystemClock.elapsedRealtime();
                    backend.setState(tunnel, Tunnel.State.UP, config);
                    // Keep a snapshot of the tunnel so that a physical
                    // transport switch can reuse it while the lease allows.
                    lastConfiguration =
                            new JSONObject(configuration.toString());
                    CydaLorService.this.configuredDevice = client.deviceId();
                    CydaLorService.this.configuredPublicKey = publicDeviceKey;
                    lastBackendMs = SystemClock.elapsedRealtime() - backendStarted;
                    // A new start time gives this tunnel a new identity, which makes any silent
                    // check still running for the old one fail silentCurrent.
                    tunnelStartedAt = SystemClock.elapsedRealtime();
                    lastReadyMs = -1L;
                    tunnelUp = true;
                    sampledHandshake = -1L;
                    entryFallback.started(SystemClock.elapsedRealtime());
                }
            } else {
                JSONObject status;
                // When the server owns renewal, only status is read. Otherwise a renewal is sent,
                // and status is fetched when VpnRenewal cannot confirm the renewal reply.
                if (serverRenews) {
                    status = client.vpnStatus();
                } else {
                    status = client.renewVpn(admission);
                }
                VpnDiagnostics.timing(this, "vpn_timing", "renew", SystemClock.elapsedRealtime() - requestStarted, 0);
                if (!serverRenews && !VpnRenewal.confirmed(
                        status, admission, client.lastRequestServerTime())) {
                    long statusStarted = SystemClock.elapsedRealtime();
                    status = client.vpnStatus();
                    VpnDiagnostics.timing(this, "vpn_timing", "status", SystemClock.elapsedRealtime() - statusStarted, 0);
                }
                exitsAvailable = "available".equals(status.getJSONObject("network").getString("status"));
                JSONObject currentAdmission = status.optJSONObject("admission");
                // A revoked admission ends access for good: an expired subscription maps to
                // SUBSCRIPTION_EXPIRED, anything else to DEVICE_REVOKED.
                if (serverRenews && currentAdmission != null
                        && "revoked".equals(
                        currentAdmission.optString("confirmation_state"))) {
                    JSONObject subscription = status.optJSONObject("subscription");
                    throw new ApiClient.ApiError(subscription != null
                            && "expired".equals(subscription.optString("status"))
                            ? "SUBSCRIPTION_EXPIRED" : "DEVICE_REVOKED");
                }
                // Anything other than a confirmed admission counts as unknown status.
                if (currentAdmission == null
                        || !"confirmed".equals(
                        currentAdmission.getString("confirmation_state"))) {
                    throw new ApiClient.ApiError("VPN_STATUS_UNKNOWN");
                }
                // A different admission id or account generation means the server state moved on,
                // and STATE_CHANGED is reported instead of accepting it.
                if (!currentAdmission.getString("admission_id")
                        .equals(admission.getString("admission_id"))
                        || currentAdmission.getLong("account_generation")
                        != admission.getLong("account_generation")) {
                    throw new ApiClient.ApiError("STATE_CHANGED");
                }
                acceptAdmission(status, requestStarted);
            }
            // With exits available the problem clears. Otherwise the message depends on whether
            // the network status reads "unavailable".
            problem = exitsAvailable ? "" : "unavailable".equals(networkStatus)
                    ? "VPN-серверы временно недоступны"
                    : MainActivity.errorMessage("VPN_STATUS_UNKNOWN");
            failures = 0;
            long now = SystemClock.elapsedRealtime();
            // After a handover the next check is due at once. Server renewal checks every 3
            // minutes, and client renewal follows VpnSchedule.renewDelay over the remaining lease.
            nextCheck = handover ? now : now + (serverRenews ? 180_000L
                    : VpnSchedule.renewDelay(renewalSeconds,
                            deadline - now));
            postHandoverCheck = handover;
            observe(handover ? "admission_reused" : "admission_ok", "",
                    SystemClock.elapsedRealtime() - requestStarted);
        } catch (Exception e) {
            // For example, the fourth failure in a row still counts as 3, so the retry delay stops
            // growing.
            failures = Math.min(failures + 1, 3);
            long now = SystemClock.elapsedRealtime();
            nextCheck = now + VpnSchedule.retryDelay(failures, deadline - now);
            // Only ApiError carries a code. Any other exception is reported as VPN_STATUS_UNKNOWN.
            String error = e instanceof ApiClient.ApiError apiError
                    ? apiError.code : "VPN_STATUS_UNKNOWN";
            problem = MainActivity.errorMessage(error);
            // These errors mark exits unavailable, which blocks silent checks, entry fallback and
            // handover until a later success.
            if (error.equals("VPN_UNAVAILABLE")
                    || error.equals("VPN_STATUS_UNKNOWN")) {
                exitsAvailable = false;
            }
            observe("admission_error", error,
                    SystemClock.elapsedRealtime() - requestStarted);
            // Terminal errors drop the snapshot and lease, persist wanted as false and stop the
            // tunnel on the main thread. The problem text stays as the terminal reason.
            if (error.equals("SUBSCRIPTION_EXPIRED")
                    || error.equals("DEVICE_REVOKED")
                    || error.equals("DEVICE_NOT_ACTIVE")) {
                pendingHandover.set(null);
                lastConfiguration = null;
                deadline = 0L;
                terminalReason = problem;
                wanted = false;
                getSharedPreferences("vpn", MODE_PRIVATE).edit()
                        .putBoolean("wanted", false).apply();
                mainHandler.post(this::stopRevokedTunnel);
            }
        } finally {
            // inFlight is always released and a fresh statistics read forced, then the watchdog
            // polls again.
            inFlight.set(false);
            nextStatistics = 0L;
            requestPoll();
        }
    }

    /**
     * Runs on the main thread under the service monitor. The service stops whether or not taking
     * the tunnel down succeeded, and a failure is appended to the shown reason.
     */
    private synchronized void stopRevokedTunnel() {
        if (destroyed) return;
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null);
            tunnelUp = false;
            connected = false;
            remainingSeconds = 0L;
            receivedBytes = 0L;
            display = terminalReason;
            observe("terminal_disconnect", "access_denied", 0L);
        } catch (Exception e) {
            display = terminalReason
                    + " Не удалось завершить отключение VPN.";
        }
        stopSelf();
    }

    /**
     * Accepts a confirmed admission from a prepare or status reply: it stores the admission,
     * renewal settings, lease deadline and exit state.
     */
    private void acceptAdmission(JSONObject body, long measuredAt)
            throws Exception {
        JSONObject validated =
                body.getJSONObject("admission");
        // Rejecting anything unconfirmed here makes both callers fall into update's retry path.
        if (!"confirmed".equals(validated.getString("confirmation_state"))) {
            throw new ApiClient.ApiError("VPN_STATUS_UNKNOWN");
        }
        admission = validated;
        // A missing renewal owner defaults to "client", so the client renews unless the server
        // claims the job.
        serverRenews = "server".equals(
                validated.optString("renewal_owner", "client"));
        // For example, 10 becomes 30, 600 becomes 180, and a missing value gives 60.
        renewalSeconds = Math.max(30, Math.min(180,
                validated.optInt("renew_after_seconds", 60)));
        // The deadline is computed from the request start time and three ISO-8601 instants. A
        // malformed value makes Instant.parse throw, which update turns into a retry.
        deadline = LeaseDeadline.calculate(measuredAt,
                Instant.parse(body.getString("server_time"))
                        .toEpochMilli(),
                Instant.parse(validated.getString("admission_expires_at"))
                        .toEpochMilli(),
                Instant.parse(validated.getString("subscription_expires_at"))
                        .toEpochMilli());
        exitsAvailable = "available".equals(
                body.getJSONObject("network").getString("status"));
        networkStatus =
                body.getJSONObject("network").getString("status");
        JSONObject network = body.getJSONObject("network");
        // A null or missing selected_exit counts as empty.
        String actualExit = network.isNull("selected_exit")
                ? "" : network.optString("selected_exit", "");
        // With no preferred exit, no switch notice is kept. Otherwise a notice is raised only when
        // a real exit changed and either a previous exit was known or the server reports a
        // fallback.
        if (ExitChoice.preferred(this).isEmpty()) {
            exitNotice = "";
            VpnNotifications.clearExitChanged(this);
        } else if (exitsAvailable && !actualExit.isEmpty()
                && !actualExit.equals(selectedExit)
                && (!selectedExit.isEmpty() || network.optBoolean("fallback"))) {
            exitNotice = network.optBoolean("fallback")
                    ? "Выбранный сервер недоступен. Используется "
                    + ExitChoice.name(actualExit) + "."
                    : "VPN переключён: " + ExitChoice.name(actualExit) + ".";
            VpnNotifications.exitChanged(this, exitNotice);
        }
        selectedExit = actualExit;
        // Only an admission with available exits refreshes the confirmation time that the
        // freshness checks rely on.
        if (exitsAvailable) {
            lastConfirmedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Starts at zero, so the first tick writes a diagnostic sample.
     */
    private long nextObservation;
    /**
     * The device id and public key the running tunnel was configured with. They are copied into a
     * Handover so update can refuse reuse after an identity change.
     */
    private String configuredDevice = "";
    private String configuredPublicKey = "";
    /**
     * The raw network status from the last accepted reply. update reads it to pick the problem
     * message.
     */
    private volatile String networkStatus = "unknown";

    /**
     * Every foreground notification, both the initial one and the updates, is built through
     * VpnNotifications with the same flag.
     */
    private Notification notification(String text) {
        return VpnNotifications.build(this, text, true);
    }

    /**
     * Writes one line of counters and timings to the service dump. The remaining times are floored
     * at zero.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        long now = SystemClock.elapsedRealtime();
        writer.println("HBR_ENERGY polls=" + pollCount
                + " statistics=" + statisticsReads
                + " notifications=" + notificationUpdates
                + " wanted=" + wanted
                + " connected=" + connected
                + " network=" + !physicalNetwork.isEmpty()
                + " server_renews=" + serverRenews
                + " wake_recoveries=" + wakeRecoveries
                + " handover_reuses=" + handoverReuses
                + " handover_check=" + postHandoverCheck
                + " silent_checks=" + silentChecks
                + " silent_switches=" + silentSwitches
                + " silent_failed=" + silentRecovery.failed()
                + " silent_result=" + silentResult
                + " silent_ms=" + silentDuration
                + " alternative_entry=" + entryFallback.alternative()
                + " local_port_retried=" + entryFallback.localPortRetried()
                + " prepare_ms=" + lastPrepareMs
                + " account_ms=" + lastAccountMs
                + " prepare_request_ms=" + lastPrepareRequestMs
                + " queue_ms=" + lastQueueMs
                + " backend_ms=" + lastBackendMs
                + " ready_observed_ms=" + lastReadyMs
                + " http=[" + lastHttpTiming + "]"
                + " stages=[" + lastPrepareStages + "]"
                + " foreground_session=["
                + ((HbrApplication) getApplication()).sessionDiagnostics() + "]"
                + " interactive=" + getSystemService(PowerManager.class).isInteractive()
                + " pending=" + (pendingPoll != null && !pendingPoll.isDone())
                + " next_check_ms=" + Math.max(0L, nextCheck - now)
                + " remaining_ms=" + Math.max(0L, deadline - now));
    }

    /**
     * Called by the system when VPN permission is withdrawn. wanted is persisted as false, so
     * neither a sticky restart nor onDestroy brings the tunnel back.
     */
    @Override
    public void onRevoke() {
        pendingHandover.set(null);
        observe("android_revoke", "system", 0L);
        wanted = false;
        getSharedPreferences("vpn", MODE_PRIVATE).edit().putBoolean("wanted", false).apply();
        stopSelf();
    }

    /**
     * Runs under the service monitor. It stops all scheduling and callbacks, resets the shared
     * state, and either restarts the service to finish a network restart or shows the idle
     * notification.
     */
    @Override
    public synchronized void onDestroy() {
        // Set first, so queued timer tasks and handler callbacks that are still running return
        // early.
        destroyed = true;
        observe("destroy", restarting ? "network_restart" : "stop", 0L);
        // shutdownNow drops scheduled polls. Later requestPoll calls are rejected and ignored.
        timer.shutdownNow();
        unregisterReceiver(screenReceiver);
        getSystemService(ConnectivityManager.class)
                .unregisterNetworkCallback(networkCallback);
        super.onDestroy();
        running = null;
        connected = false;
        remainingSeconds = 0L;
        receivedBytes = 0L;
        selectedExit = "";
        exitNotice = "";
        display = terminalReason.isEmpty() ? "VPN отключён" : terminalReason;
        // This also drops a pending 500 ms restart continuation, which is why the restart branch
        // below is needed.
        mainHandler.removeCallbacksAndMessages(null);
        // The internal_restart extra keeps the static pending handover for the new instance.
        if (restarting && wanted) {
            // Start the service again to finish the network restart.
            display = "Переподключаю VPN после смены сети";
            getApplicationContext().startForegroundService(new Intent(this, CydaLorService.class)
                    .setAction(CONNECT)
                    .putExtra("internal_restart", true));
        } else {
            VpnNotifications.idle(this, display);
        }
    }

    /**
     * A snapshot of the text configuration and admission, the identity and network it was made
     * for, and the lease and renewal state. saved is the elapsedRealtime when it was taken, and
     * update checks it with HandoverPolicy before reuse.
     */
    private record Handover(String configuration, String admission,
                            String device, String publicKey, String network,
                            long deadline, long confirmed, long saved,
                            boolean serverRenews, int renewalSeconds,
                            String selectedExit) {
    }
}
