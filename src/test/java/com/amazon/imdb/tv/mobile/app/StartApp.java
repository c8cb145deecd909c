/*
 * The Runner swaps the manifest's Application into Robolectric's properties and installs
 * RequestRecorder as the process proxy selector before start runs. start creates the manifest's
 * providers, launches the launcher activity and then replays one host action per line, each
 * tokenized by tokens and dispatched by verb in run. After the launch and after every action,
 * afterAction drains the main looper and prints only what is new, using the printed-so-far
 * counters and the mPrefs snapshot. mFront holds the activity in front; startActivity replaces it
 * or sends it a new intent, and printScreen and pushComponent read it. A crashing action is
 * counted and reported without ending the run, and the test fails at the end if any crashed.
 */
package com.amazon.imdb.tv.mobile.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import com.amazon.video.sdk.SdkTestDeviceKt;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.viewcontrollers.externalcomponent.ExternalComponentCreator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.plugins.PackagePropertiesLoader;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command (see README): under Robolectric, builds the Application the manifest names and
 * runs its onCreate, starts the launcher activity from a launcher intent, prints the view tree and
 * saves a screenshot under target/, then runs the host actions of the file named by the system
 * property {@code start.actions}, one a line, printing what each did. Its name does not match
 * surefire's test patterns, so it runs only when asked for with {@code -Dtest=StartApp}.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Upper bound, 10 s, on both the job loop in runWork and the wait for a promise in call.
     */
    private static final long WAIT_MILLIS = 10_000;
    /**
     * Relative to the working directory, so the run must start in the module directory for the
     * manifest to be found.
     */
    private static final File MANIFEST = new File("src/main/AndroidManifest.xml");
    /**
     * A token is a run of non-space characters in which double-quoted parts may hold spaces: start
     * .Main title="Hello world" gives start, .Main and title=Hello world once tokens drops the
     * quotes.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+");

    private Application mApp;
    private ActivityController<? extends Activity> mFront;
    /**
     * Counts of events, requests and notifications already printed, so afterAction prints only the
     * entries added since.
     */
    private int mEventsPrinted;
    private int mRequestsPrinted;
    private int mScreenshots;
    private int mNotificationsPrinted;
    /**
     * Contents of each shared-preferences file as afterAction last saw them, keyed by file name
     * without .xml.
     */
    private final Map<String, Map<String, ?>> mPrefs = new HashMap<>();

    /**
     * Runs the start command with the Application the manifest names when that class is in the
     * build (the other tests run on a plain Application, see robolectric.properties), and records
     * the address of every request the app opens.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            // The properties change only when they already name an application and the manifest's
            // class loads; otherwise they come back as they were. The change goes into a copy,
            // leaving the loader's own object untouched.
            super(testClass, defaultInjector().bind(PackagePropertiesLoader.class, new PackagePropertiesLoader() {
                @Override
                public Properties getConfigProperties(String packageName) {
                    Properties properties = super.getConfigProperties(packageName);
                    String application = manifestApplication();
                    if (properties != null && properties.containsKey("application") && load(application) != null) {
                        properties = (Properties) properties.clone();
                        properties.setProperty("application", application);
                    }
                    return properties;
                }
            }).build());
            // Installed before the test method runs, so afterAction can cast the default selector
            // to RequestRecorder's Supplier; the previous selector becomes the delegate.
            ProxySelector.setDefault(new RequestRecorder(ProxySelector.getDefault()));
        }
    }

    /**
     * Keeps the address of each connection the app opens (OkHttp and URLConnection ask the proxy
     * selector for every one), then lets it go ahead as before.
     */
    private static final class RequestRecorder extends ProxySelector implements Supplier<List<String>> {
        private final ProxySelector mDefault;
        /**
         * Copy-on-write, since select can run on the app's network threads while afterAction reads
         * on the test thread.
         */
        private final List<String> mRequests = new CopyOnWriteArrayList<>();

        RequestRecorder(ProxySelector defaultSelector) {
            mDefault = defaultSelector;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // With no previous selector to delegate to, the connection goes direct.
            mRequests.add(uri.toString());
            return mDefault != null ? mDefault.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            if (mDefault != null) {
                mDefault.connectFailed(uri, address, e);
            }
        }

        @Override
        public List<String> get() {
            return mRequests;
        }
    }

    @Test
    public void start() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        String application = manifestApplication();
        // When the Runner could not swap in the manifest's Application, the run is reported as not
        // started and passes only if the system property start.allowMissingApp is "true".
        if (!mApp.getClass().getName().equals(application)) {
            say("NOT STARTED: the Application " + application + " is not in the build (it is on the exclusion list in pom.xml)");
            assertTrue("the app did not start", Boolean.getBoolean("start.allowMissingApp"));
            return;
        }
        say("Application " + application + ": onCreate ran");
        // A device has an AAC and an AVC decoder and free disk space; Robolectric has neither (no start-up config is saved).
        SdkTestDeviceKt.prepareDevice(mApp);
        // Android creates the manifest's content providers as the process starts (the process
        // lifecycle's among them); Robolectric leaves that to its host
        for (ProviderInfo provider : mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // A provider whose class is not in the build is skipped; the others are created with
            // their manifest entry.
            Class<?> providerClass = load(provider.name);
            if (providerClass != null) {
                Robolectric.buildContentProvider(providerClass.asSubclass(ContentProvider.class)).create(provider);
                say("  provider " + provider.name + " created");
            }
        }
        // The afterAction after the launch prints what start-up itself did.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertNotNull("the manifest has no launcher activity", launch);
        assertTrue("the launcher activity did not start", startActivity(launch));
        afterAction();

        String actions = System.getProperty("start.actions", "");
        if (actions.isEmpty()) {
            return;
        }
        int crashes = 0;
        for (String line : Files.readAllLines(new File(actions).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            say("");
            say("> " + line);
            try {
                // Any Throwable, assertion errors included, is counted instead of ending the run;
                // an InvocationTargetException from call's reflective invoke is unwrapped to the
                // method's own exception, and at most 8 frames are printed.
                run(tokens(line));
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                say("  CRASH: " + cause);
                for (StackTraceElement element : Arrays.copyOf(cause.getStackTrace(), Math.min(8, cause.getStackTrace().length))) {
                    say("    at " + element);
                }
                crashes++;
            }
            // Runs after a crash too, so what the action did before it threw still prints.
            afterAction();
        }
        assertTrue(crashes + " host actions crashed the app", crashes == 0);
    }

    /**
     * The first token picks the action and the rest are its arguments; a missing argument throws
     * IndexOutOfBoundsException, which start reports as a crash.
     */
    private void run(List<String> tokens) throws Exception {
        String verb = tokens.get(0);
        List<String> args = tokens.subList(1, tokens.size());
        switch (verb) {
            case "view":
                // Sent as a browser link would be, so only activities whose filter accepts the
                // BROWSABLE category match.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0))).addCategory(Intent.CATEGORY_BROWSABLE));
                break;
            case "start":
                // The class name may start with "." to be relative to the package; key=value
                // arguments become string extras, and the class name, having no "=", is skipped.
                startActivity(putExtras(new Intent().setClassName(mApp, className(args.get(0))), args));
                break;
            case "broadcast":
                broadcast(args);
                break;
            case "work":
                runWork();
                break;
            case "push":
                push(args);
                break;
            case "call":
                call(args);
                break;
            case "component":
                pushComponent(args.get(0), args.size() > 1 ? args.get(1) : "{}");
                break;
            default:
                say("  unknown action; use view, start, broadcast, work, push, call or component");
        }
    }

    /**
     * Starts the activity the intent resolves to, as Android would: a singleTop or singleTask
     * activity already in front gets the intent through onNewIntent.
     */
    private boolean startActivity(Intent intent) throws Exception {
        PackageManager packageManager = mApp.getPackageManager();
        // resolveActivity gives null when no activity matches; the caller gets false and the front
        // stays as it was.
        ResolveInfo resolved = packageManager.resolveActivity(intent, 0);
        if (resolved == null) {
            say("  no activity handles " + intent);
            return false;
        }
        ComponentName component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        Class<?> activityClass = load(component.getClassName());
        if (activityClass == null) {
            say("  the activity " + component.getClassName() + " is not in the build");
            return false;
        }
        // Pinning the resolved component makes the intent explicit for buildActivity.
        intent.setComponent(component);
        // The front gets the intent through onNewIntent when it is the same class, not finishing
        // and not a standard (LAUNCH_MULTIPLE) activity, which treats singleInstance like
        // singleTop and singleTask.
        if (mFront != null && !mFront.get().isFinishing() && mFront.get().getClass() == activityClass
                && resolved.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            say("  new intent to " + activityClass.getSimpleName());
            mFront.newIntent(intent);
        } else {
            // The old front is paused and stopped, never destroyed, and its controller is dropped,
            // so only the newest activity is tracked.
            if (mFront != null && !mFront.get().isFinishing()) {
                mFront.pause().stop();
            }
            say("  starting " + activityClass.getSimpleName() + " from " + intent);
            // setup drives the new activity through create, start and resume until it is visible.
            mFront = Robolectric.buildActivity(activityClass.asSubclass(Activity.class), intent).setup();
        }
        idle();
        printScreen();
        return true;
    }

    /**
     * Sends the broadcast to the receivers registered for it (the manifest's included); a receiver
     * class (.relative to the package) as the first argument makes it explicit.
     */
    private void broadcast(List<String> args) {
        String target = args.get(0);
        // The first argument is a receiver class when it starts with "." or names a class that
        // loads, otherwise an action: ".Sync" targets the package's Sync class, while an unknown
        // name is sent as an action.
        Intent intent = target.startsWith(".") || load(target) != null
                ? new Intent().setClassName(mApp, className(target)) : new Intent(target);
        putExtras(intent, args);
        List<String> receivers = new ArrayList<>();
        if (intent.getComponent() != null) {
            receivers.add(intent.getComponent().getClassName());
        } else {
            // Only receivers the package manager knows, those declared in manifests, are listed;
            // ones registered at run time still get the broadcast but are not printed.
            for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                receivers.add(info.activityInfo.name);
            }
        }
        for (String receiver : receivers) {
            say("  to " + receiver + (load(receiver) == null ? " (not in the build)" : ""));
        }
        // Delivery runs on the main looper, which afterAction drains.
        mApp.sendBroadcast(intent);
    }

    /**
     * Runs the enqueued WorkManager jobs now, each once, as the job scheduler would when their
     * constraints and delays are met (it does not run here), then prints every job.
     */
    private void runWork() throws Exception {
        final WorkManagerImpl workManager;
        try {
            // getInstance throws IllegalStateException when WorkManager was never initialized; the
            // action then prints why and returns.
            workManager = (WorkManagerImpl) WorkManager.getInstance(mApp);
        } catch (IllegalStateException e) {
            say("  WorkManager is not initialized: " + e.getMessage());
            return;
        }
        WorkQuery all = WorkQuery.fromStates(WorkInfo.State.values());
        // Ids already started here; a job that comes back to ENQUEUED, on a retry or as a periodic
        // job, is not started again.
        Set<UUID> started = new HashSet<>();
        List<WorkInfo> infos;
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        boolean busy;
        do {
            idle();
            // Sleeping 200 ms each round gives background threads time to move jobs on before
            // their states are read again.
            Thread.sleep(200);
            infos = workManager.getWorkInfos(all).get();
            // The loop goes on while a job is RUNNING or one was just started, and stops when
            // neither holds or the deadline passes.
            busy = false;
            for (WorkInfo info : infos) {
                busy |= info.getState() == WorkInfo.State.RUNNING;
                if (info.getState() == WorkInfo.State.ENQUEUED && started.add(info.getId())) {
                    // The spec lookup runs on a common-pool thread and the test waits for it,
                    // keeping the database query off the test thread, which Robolectric runs as
                    // the main thread.
                    WorkSpec spec = CompletableFuture.supplyAsync(() ->
                            workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
                    // The token names the spec's id and generation, so the job's current
                    // generation is the one started.
                    workManager.startWork(new StartStopToken(new WorkGenerationalId(spec.id, spec.getGeneration())));
                    busy = true;
                }
            }
        } while (busy && System.currentTimeMillis() < end);
        if (infos.isEmpty()) {
            say("  no jobs");
        }
        for (WorkInfo info : infos) {
            say("  job " + info.getTags() + ": " + info.getState() + " attempts=" + info.getRunAttemptCount()
                    + " output=" + info.getOutputData().getKeyValueMap());
        }
    }

    /**
     * Delivers a push message (key=value data) to the app's Firebase messaging service.
     */
    private void push(List<String> args) {
        // The action Firebase delivers messages with, limited to the app's package so only its own
        // messaging service can match.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(mApp.getPackageName());
        ResolveInfo resolved = mApp.getPackageManager().resolveService(intent, 0);
        // serviceClass is null both when no service matches and when the matching class is not in
        // the build; the message names the class in the second case.
        Class<?> serviceClass = resolved == null ? null : load(resolved.serviceInfo.name);
        if (serviceClass == null) {
            say("  no messaging service in the build" + (resolved == null ? "" : ": " + resolved.serviceInfo.name));
            return;
        }
        // Only key=value arguments become data; with none, getExtras returns null and an empty
        // Bundle is sent instead.
        Bundle data = putExtras(new Intent(), args).getExtras();
        // The service goes only through onCreate, then gets onMessageReceived directly on the test
        // thread.
        Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
        say("  to " + serviceClass.getSimpleName() + ": " + data);
        ((FirebaseMessagingService) service).onMessageReceived(new RemoteMessage(data == null ? new Bundle() : data));
    }

    /**
     * Calls a native module method by its JS name, Module.method, with the arguments JS would pass;
     * a method taking a Promise gets one, and its value or rejection is printed.
     */
    private void call(List<String> args) throws Exception {
        ReactContext context = reactContext();
        // Splits at the first dot only; a name without a dot leaves no method name, and the search
        // below then throws, which start reports as a crash.
        String[] name = args.get(0).split("\\.", 2);
        NativeModule module = context == null ? null : context.getNativeModule(name[0]);
        if (module == null) {
            say("  no native module " + name[0] + (context == null ? " (no React context)" : " in " + context.getNativeModules().keySet()));
            return;
        }
        Method method = null;
        // Among methods with that name, the last one carrying @ReactMethod in getMethods order is
        // used.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(name[1]) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            say("  " + name[0] + " has no method " + name[1]);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        PromiseImpl promise = null;
        // Argument i + 1 fills parameter i, the first argument being the name; a Promise parameter
        // gets a new PromiseImpl and the argument at its index is skipped. For m(String id,
        // Promise p), "call Mod.m abc" passes "abc" and the promise.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = promise = new PromiseImpl();
            } else {
                values[i] = convert(args.get(i + 1), types[i]);
            }
        }
        method.invoke(module, values);
        if (promise == null) {
            say("  returned");
            return;
        }
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // Waits on the promise in 50 ms steps, draining the main looper between them, until await
        // reports it settled or 10 s pass; it is printed either way.
        while (!promise.await(50) && System.currentTimeMillis() < end) {
            idle();
        }
        say("  promise " + promise);
    }

    /**
     * Has JS push the native screen registered under the name, with the props given as JSON.
     */
    private void pushComponent(String name, String props) throws Exception {
        // The cast throws ClassCastException, reported as a crash, when the Application is not a
        // NavigationApplication.
        ExternalComponentCreator creator = ((NavigationApplication) mApp).getExternalComponents().get(name);
        if (creator == null) {
            say("  no component " + name + " in " + ((NavigationApplication) mApp).getExternalComponents().keySet());
            return;
        }
        ReactInstanceManager manager = ((NavigationApplication) mApp).getReactNativeHost().getReactInstanceManager();
        // The view is built for the activity in front, which must be a FragmentActivity, and added
        // on top of its content root.
        View view = creator.create((FragmentActivity) mFront.get(), manager, new JSONObject(props)).asView();
        ((ViewGroup) mFront.get().findViewById(android.R.id.content)).addView(view);
        idle();
        printScreen();
    }

    /**
     * "null" gives null for any type, a boolean is true only for "true" in any case, a number that
     * does not parse throws NumberFormatException, and any other type gets the text. A null for a
     * primitive parameter makes invoke throw IllegalArgumentException.
     */
    private static Object convert(String value, Class<?> type) {
        if (value.equals("null")) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(value);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        }
        return value;
    }

    private ReactContext reactContext() {
        return mApp instanceof NavigationApplication
                ? ((NavigationApplication) mApp).getReactNativeHost().getReactInstanceManager().getCurrentReactContext() : null;
    }

    /**
     * Runs what the action left on the main thread and in the background, then prints the events
     * sent to JS, the stored preferences that changed and the requests opened since the last action.
     */
    private void afterAction() throws Exception {
        // Five rounds of draining and 100 ms sleeps, at least half a second, let background work
        // post its results back before anything is read.
        for (int i = 0; i < 5; i++) {
            idle();
            Thread.sleep(100);
        }
        ReactContext context = reactContext();
        // Printing resumes at mEventsPrinted, which relies on the list only growing.
        List<Map.Entry<String, Object>> events = context == null ? Collections.emptyList() : context.getEmittedEvents();
        for (; mEventsPrinted < events.size(); mEventsPrinted++) {
            say("  event to JS: " + events.get(mEventsPrinted).getKey() + " " + events.get(mEventsPrinted).getValue());
        }
        // listFiles gives null when the directory is missing, as before any preference is saved;
        // that counts as no files.
        File[] files = new File(mApp.getDataDir(), "shared_prefs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().replaceFirst("\\.xml$", "");
            SharedPreferences preferences = mApp.getSharedPreferences(name, Context.MODE_PRIVATE);
            Map<String, ?> before = mPrefs.getOrDefault(name, Collections.emptyMap());
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // Keys that are new or whose value changed since the last snapshot are printed; a
                // removed key is not.
                if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                    say("  stored " + name + ": " + entry.getKey() + "=" + entry.getValue());
                }
            }
            mPrefs.put(name, new HashMap<>(preferences.getAll()));
        }
        // The cast works because the Runner installed RequestRecorder as the default selector;
        // anything else there throws ClassCastException.
        @SuppressWarnings("unchecked")
        List<String> requests = ((Supplier<List<String>>) ProxySelector.getDefault()).get();
        for (; mRequestsPrinted < requests.size(); mRequestsPrinted++) {
            say("  request: " + requests.get(mRequestsPrinted));
        }
        // The shadow keeps every notification posted; only those past mNotificationsPrinted are
        // printed, by title and text.
        List<Notification> notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; mNotificationsPrinted < notifications.size(); mNotificationsPrinted++) {
            Bundle extras = notifications.get(mNotificationsPrinted).extras;
            say("  notification: " + extras.get(Notification.EXTRA_TITLE) + " / " + extras.get(Notification.EXTRA_TEXT));
        }
        Intent started;
        // Robolectric records the intents the app starts without running them; each call removes
        // one, so every intent is printed once.
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            say("  activity started: " + started);
        }
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            say("  service started: " + started);
        }
    }

    /**
     * Prints the screen in front (views, fragments) and saves it as a PNG under target/.
     */
    private void printScreen() throws IOException {
        Activity activity = mFront.get();
        say("  screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ":");
        View root = activity.getWindow().getDecorView();
        printView(root, "    ");
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                say("    fragment " + fragment.getClass().getSimpleName() + " tag=" + fragment.getTag()
                        + (fragment.isHidden() ? " hidden" : "") + (fragment.getView() == null ? " (no view)" : ""));
                // A fragment view with no parent is not in the decor tree, so it is printed on its
                // own; attached ones already appeared with the tree.
                if (fragment.getView() != null && fragment.getView().getParent() == null) {
                    printView(fragment.getView(), "      ");
                }
            }
        }
        // Only a laid-out root with a size can be drawn; the target directory must already exist
        // for the file to be written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The first file is start-screen.png; the counter is already incremented when the
            // suffix is built, so the next ones are start-screen-2.png, start-screen-3.png and so
            // on.
            File file = new File("target", "start-screen" + (mScreenshots++ == 0 ? "" : "-" + mScreenshots) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say("  screenshot: " + file);
        }
    }

    /**
     * One line per view, children indented two more spaces: class, id name, quoted text,
     * visibility when not visible and size, for example TextView #title "Hi" 200x40.
     */
    private void printView(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry, such as one generated at run time, throws
                // Resources.NotFoundException, a RuntimeException, and is printed as its number.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        say(line.append(' ').append(view.getWidth()).append('x').append(view.getHeight()).toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Each argument with an "=" after its first character becomes a string extra split at the
     * first "=": "a=b=c" puts key a with value "b=c", while "=x" and plain words are skipped.
     */
    private static Intent putExtras(Intent intent, List<String> args) {
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                intent.putExtra(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }
        return intent;
    }

    /**
     * Runs every main-looper task that is due now; delayed tasks stay queued since the clock is
     * not moved.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Quotes are removed anywhere in a token, not only at its ends, so title="a b" becomes title=a
     * b.
     */
    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            tokens.add(matcher.group().replace("\"", ""));
        }
        return tokens;
    }

    /**
     * A leading "." makes the name relative to the app's package: ".Main" becomes the package name
     * followed by ".Main".
     */
    private String className(String name) {
        return name.startsWith(".") ? mApp.getPackageName() + name : name;
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /**
     * The parser is not namespace-aware by default, so the prefixed name android:name works as a
     * plain attribute name. A name starting with "." gets the manifest's package in front, a
     * missing attribute gives an empty string, and any read or parse failure becomes an
     * IllegalStateException.
     */
    static String manifestApplication() {
        try {
            Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(MANIFEST).getDocumentElement();
            String name = ((Element) manifest.getElementsByTagName("application").item(0)).getAttribute("android:name");
            return name.startsWith(".") ? manifest.getAttribute("package") + name : name;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + MANIFEST, e);
        }
    }

    /**
     * Loads without running static initializers; null means the class, or one it needs, is not in
     * the build, NoClassDefFoundError being a LinkageError.
     */
    static Class<?> load(String className) {
        try {
            return Class.forName(className, false, StartApp.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
