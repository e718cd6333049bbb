/*
 * Stand-in for the phone around the app under Robolectric: the keystore provider, physical
 * networks with internet, the VPN network the tunnel would bring, the services the app starts,
 * and the main looper turning while background work finishes. Used by the tests and the start.
 */
package ru.cydalor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class HbrHost {
    private static ServiceController<? extends Service> service;
    private static int startId;

    private HbrHost() {}

    /** Keystore, validated physical networks (cellular active, Wi-Fi) and the server stand-in. */
    public static HbrServer prepare() {
        KeyStoreStub.install();
        service = null;
        ConnectivityManager manager = connectivity();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(capabilities).addTransportType(manager.getNetworkInfo(network).getType()
                    == ConnectivityManager.TYPE_WIFI ? NetworkCapabilities.TRANSPORT_WIFI
                    : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
        }
        return HbrServer.start();
    }

    /** Adds the network an established tunnel would bring, as Android does. */
    public static Network vpnUp() {
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        ConnectivityManager manager = connectivity();
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        return network;
    }

    /**
     * Runs the services the app started, as Android would: creates the service for the first
     * intent, hands it each later one, and destroys it once it has stopped itself.
     */
    @SuppressWarnings("unchecked")
    public static Service services() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(
                            intent.getComponent().getClassName()), intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return service == null ? null : service.get();
    }

    /** Turns the main looper and runs started services until the condition holds (20 s at most). */
    public static void until(BooleanSupplier condition) {
        long last = System.currentTimeMillis(), end = last + 20_000L;
        while (true) {
            // The looper's clock moves as far as real time did, so leases and the server's clock
            // agree with what the app measures.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            services();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    public static void click(Activity activity, String label) {
        find(activity, label).performClick();
    }

    /** The visible view whose text, hint or description is the label. */
    public static View find(Activity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (label.equals(String.valueOf(view.getContentDescription()))) return view;
            if (view instanceof TextView text && (label.equals(text.getText().toString())
                    || label.equals(String.valueOf(text.getHint())))) return view;
        }
        return null;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under root, buttons included, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof TextView text && text.length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The visible views under root, root first, in screen order. */
    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(views(group.getChildAt(i)));
        }
        return views;
    }
}
