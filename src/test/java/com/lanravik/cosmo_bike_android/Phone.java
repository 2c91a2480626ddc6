package com.lanravik.cosmo_bike_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The phone's part of the app on Robolectric, its host. {@link #setUp()} gives it a phone with
 * Bluetooth LE and GPS on and the app's permissions granted. Its shadows (named in
 * robolectric.properties, so every test has them) run the app's services as a phone does: a
 * started service is created once, gets onStartCommand with each start intent and runs until it
 * stops itself or is stopped, bound or not; bindService reaches the same instance, and a service
 * neither started nor bound any more is destroyed. As on a phone, each step runs on the main
 * thread after the call; an IntentService's work runs on its own thread. The phone's Android
 * Keystore, which the JVM lacks, is {@link AndroidKeyStore}.
 */
public final class Phone {

    /** The services running on the phone of {@link #app}; each test has a new application. */
    private static final Map<ComponentName, Running> RUNNING = new HashMap<>();
    private static Application app;

    private Phone() {
    }

    /** Bluetooth LE and GPS on, the app's permissions granted. */
    public static void setUp() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Tells the screen's views that their window shows, as a phone does once the screen is
     * resumed: Robolectric leaves the window hidden, so a Chronometer in it doesn't tick. (Making
     * the window itself visible would have Robolectric draw every frame, far too slowly.)
     */
    public static void show(Activity screen) {
        screen.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    /** A service of the app that runs: its instance, its start state and its connections. */
    private static final class Running {
        final ComponentName name;
        final Set<ServiceConnection> connections = new HashSet<>();
        Service service;
        IBinder binder;
        boolean started;
        int lastStartId;

        Running(final ComponentName name) {
            this.name = name;
            post(new Runnable() {
                @Override
                public void run() {
                    service = (Service) Shadow.newInstanceOf(name.getClassName());
                    ServiceController.of(service, new Intent().setComponent(name));
                    service.onCreate();
                }
            });
        }

        /** Destroys the service once it is neither started nor bound. */
        void stopIfUnused() {
            if (started || !connections.isEmpty() || RUNNING.remove(name) == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (binder != null) {
                        service.onUnbind(new Intent().setComponent(name));
                    }
                    service.onDestroy();
                }
            });
        }
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    /** The running service that the intent names, created if asked; null if it isn't this app's. */
    private static Running running(Intent intent, boolean create) {
        ComponentName name = intent.getComponent();
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            RUNNING.clear();
        }
        if (name == null || !app.getPackageName().equals(name.getPackageName())) {
            return null;
        }
        Running running = RUNNING.get(name);
        if (running == null && create) {
            running = new Running(name);
            RUNNING.put(name, running);
        }
        return running;
    }

    /** Every context of the app: starts, stops, binds and unbinds its services as a phone does. */
    @Implements(className = "android.app.ContextImpl")
    public static class PhoneContext extends ShadowContextImpl {

        static {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStore());
        }

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            synchronized (RUNNING) {
                final Running running = running(intent, true);
                if (running == null) {
                    return super.startService(intent);
                }
                running.started = true;
                final int startId = ++running.lastStartId;
                post(new Runnable() {
                    @Override
                    public void run() {
                        running.service.onStartCommand(intent, 0, startId);
                    }
                });
                return running.name;
            }
        }

        @Implementation(minSdk = Build.VERSION_CODES.O)
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            synchronized (RUNNING) {
                Running running = running(intent, false);
                if (running == null) {
                    return super.stopService(intent);
                }
                boolean wasStarted = running.started;
                running.started = false;
                running.stopIfUnused();
                return wasStarted;
            }
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            synchronized (RUNNING) {
                final Running running = running(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
                if (running == null) {
                    return super.bindService(intent, connection, flags);
                }
                running.connections.add(connection);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!running.connections.contains(connection)) {
                            return;
                        }
                        if (running.binder == null) {
                            running.binder = running.service.onBind(intent);
                        }
                        connection.onServiceConnected(running.name, running.binder);
                    }
                });
                return true;
            }
        }

        @Implementation(minSdk = Build.VERSION_CODES.Q)
        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            synchronized (RUNNING) {
                for (Running running : RUNNING.values()) {
                    if (running.connections.remove(connection)) {
                        running.stopIfUnused();
                        return;
                    }
                }
            }
            super.unbindService(connection);
        }
    }

    /** A service that stops itself: with a start id, only if no later start came. */
    @Implements(Service.class)
    public static class PhoneService extends ShadowService {

        @RealObject
        private Service real;

        @Implementation
        @Override
        protected void stopSelf() {
            stopSelfResult(-1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            stopSelfResult(startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            synchronized (RUNNING) {
                Running running = RUNNING.get(new ComponentName(real, real.getClass()));
                if (running == null || running.service != real || (startId >= 0 && startId != running.lastStartId)) {
                    return false;
                }
                running.started = false;
                running.stopIfUnused();
                return true;
            }
        }
    }

    /** The same for an IntentService, which stops itself after each intent's work. */
    @Implements(IntentService.class)
    public static class PhoneIntentService extends PhoneService {
    }

    /**
     * The phone's Android Keystore for the app's AES keys: a key made by its KeyGenerator is kept
     * in memory under the KeyGenParameterSpec's alias, where its KeyStore finds it.
     */
    public static final class AndroidKeyStore extends Provider {
        private static final Map<String, Key> KEYS = new HashMap<>();

        AndroidKeyStore() {
            super("AndroidKeyStore", "1.0", "The phone's Android Keystore");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keySize, SecureRandom random) { }
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
