/*
 * Records diagnostic log lines around a host activity's onCreate and a launch method, and in one
 * narrow case runs that activity's pending timer task early. For each onCreate, begin opens a
 * Sample; after the original onCreate returns, the sample records whether the host set its
 * listener or wait task, reads core version metadata, logs, and arm may post a one-shot recheck.
 * The recheck runs the activity's pending timer and drops its scheduled callback only when the
 * busy probe returns false and the waiting conditions still hold. installCompatibility separately
 * replaces one launch method with a forbid-and-note path when an eligibility check returns true.
 * The fields current, count and windowStart are shared across hooks and guarded by the instance
 * monitor.
 */
package io.github.bravetor.wechatcompatfix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every reflective handle is resolved in the constructor, so a host symbol that does not match
 * makes construction throw rather than failing later inside a hook.
 */
final class MiniAppFix {
    /**
     * Both sample numbering in begin and the logging check measure from windowStart against this
     * three-minute limit.
     */
    private static final long WINDOW_MS = 180_000L;
    /**
     * Marks version fields not yet read; -1 is kept for a preference that is absent.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    private final Class<?> uiType, listenerType, timerType;
    private final Method create, busy;
    private final Field uiListener, waitTask, timeoutMark, listenerOwner, globalListener,
            uiHandler, timerOwner, localUpdating, boundaryTime, pluginManager, pluginTask,
            pluginEnded, sdkContext, abiCache, coreInfo, coreVersion;
    private final ModuleEntry module;
    /**
     * Holds the sample whose onCreate is running on the current thread; association returns 1 when
     * it matches.
     */
    private final ThreadLocal<Sample> creating = new ThreadLocal<>();
    /**
     * Set once, when the first sample is numbered; count is never decremented, so it is not reset.
     */
    private long windowStart;
    private int count;
    private Sample current;

    MiniAppFix(ModuleEntry m) throws ReflectiveOperationException {
        module = m;
        uiType = m.type("com.tencent.mm.plugin.appbrand.ui.AppBrandXWebDownloadProxyUI");
        listenerType = m.type("com.tencent.mm.plugin.appbrand.ui.f9");
        Class<?> listenerContract = m.type("e96.d");
        create = HostSymbols.declaredMethod(uiType, "onCreate", void.class, false, Bundle.class);
        uiListener = HostSymbols.field(uiType, "d", listenerContract, false);
        waitTask = HostSymbols.field(uiType, "g", Runnable.class, false);
        timeoutMark = HostSymbols.field(uiType, "h", boolean.class, true);
        listenerOwner = HostSymbols.field(listenerType, "a", uiType, false);
        globalListener = HostSymbols.field(m.type("com.tencent.xweb.b3"), "c", listenerContract, true);
        busy = HostSymbols.declaredMethod(m.type("com.tencent.xweb.a3"), "l", boolean.class, true);
        timerType = m.type("com.tencent.mm.plugin.appbrand.ui.d9");
        // arm casts the wait task to Runnable and posts against it, so a timer type that is not a
        // Runnable is rejected as a symbol mismatch.
        if (!Runnable.class.isAssignableFrom(timerType)) throw new NoSuchFieldException("Unexpected timer");
        uiHandler = HostSymbols.field(uiType, "f", Handler.class, false);
        timerOwner = HostSymbols.field(timerType, "d", uiType, false);
        Class<?> coreDownload = m.type("e96.g0");
        Class<?> pluginHolder = m.type("h96.p");
        Class<?> pluginTask = m.type("h96.t");
        localUpdating = HostSymbols.field(coreDownload, "a", boolean.class, true);
        boundaryTime = HostSymbols.field(coreDownload, "b", long.class, true);
        pluginManager = HostSymbols.field(m.type("e96.k0"), "b", m.type("e96.i0"), true);
        // The local variable pluginTask shadows the field here, so the field needs this.
        this.pluginTask = HostSymbols.field(pluginHolder, "c", pluginTask, false);
        pluginEnded = HostSymbols.field(pluginTask, "n", boolean.class, false);
        sdkContext = HostSymbols.field(m.type("g96.z3"), "b", Context.class, true);
        abiCache = HostSymbols.field(m.type("g96.a"), "b", String.class, true);
        coreInfo = HostSymbols.field(m.type("org.xwalk.core.XWalkEnvironment"), "d", m.type("g96.t3"), true);
        coreVersion = HostSymbols.field(m.type("g96.t3"), "a", int.class, false);
    }

    void install() {
        // Failures in begin are swallowed, so the original onCreate always runs, and it runs
        // without a sample when begin fails.
        module.intercept(create, "mini_upgrade_ui_cooldown", chain -> {
            Sample pending = null;
            try { pending = begin(chain.getThisObject()); } catch (Throwable ignored) { }
            // The previous thread-local value is saved and restored on both exits, so a nested
            // onCreate on the same thread returns the outer sample.
            Sample old = creating.get();
            if (pending == null) creating.remove(); else creating.set(pending);
            long started = SystemClock.elapsedRealtime();
            try {
                Object result = chain.proceed();
                long duration = SystemClock.elapsedRealtime() - started;
                if (old == null) creating.remove(); else creating.set(old);
                try {
                    // A later onCreate may have replaced current while the original ran; a
                    // replaced sample gets no stage-2 log and no arm.
                    if (pending != null && active(pending)) {
                        Object ui = pending.ui.get();
                        // True when the original onCreate assigned either the listener or the wait
                        // task; this gates versions, arm and the core and plugin fields in emit.
                        pending.nativeSetupSeen = ui != null
                                && (uiListener.get(ui) != null || waitTask.get(ui) != null);
                        versions(pending);
                        emit(pending, 2, duration, 0, 0, 0, 0, true);
                        arm(pending);
                    }
                } catch (Throwable ignored) { }
                return result;
            } catch (Throwable throwable) {
                long duration = SystemClock.elapsedRealtime() - started;
                if (old == null) creating.remove(); else creating.set(old);
                try {
                    if (pending != null && active(pending)) {
                        pending.nativeSetupSeen = false;
                        versions(pending);
                        emit(pending, 2, duration, 0, 0, 0, 0, false);
                    }
                } catch (Throwable ignored) { }
                throw throwable;
            }
        });
    }

    /**
     * Decision 4 means the original method is skipped: the forbid method runs with the application
     * context, a note is passed to the receiver, and null is returned.
     */
    static void installCompatibility(ModuleEntry m) throws ReflectiveOperationException {
        Class<?> launch = m.type("com.tencent.mm.plugin.appbrand.launching.jb");
        Class<?> precondition = m.type("com.tencent.mm.plugin.appbrand.launching.precondition.d");
        Method createMethod = HostSymbols.declaredMethod(launch, "c",
                void.class, false, m.type("com.tencent.mm.plugin.appbrand.launching.mb"));
        Method noteMethod = HostSymbols.declaredMethod(launch, "b", void.class, false, String.class);
        Method eligibility = HostSymbols.declaredMethod(m.type("com.tencent.xweb.g2"), "a", boolean.class, true);
        Method forbidMethod = HostSymbols.declaredMethod(
                m.type("com.tencent.xweb.a3"), "f", int.class, true, Context.class);
        Field app = HostSymbols.field(m.type("com.tencent.mm.sdk.platformtools.x2"), "a", Context.class, true);
        // Shared by every call of this hook; compatEvent logs only the first eight sequence
        // numbers.
        AtomicInteger counter = new AtomicInteger();
        m.intercept(createMethod, "mini_native_compat", chain -> {
            long started = SystemClock.elapsedRealtime();
            Object receiver = chain.getThisObject();
            // 0: eligibility check failed, 1: not eligible, 3: other precondition, 4: native path
            int decision = 3;
            if (precondition.isInstance(receiver)) {
                decision = 0;
                try {
                    decision = (boolean) eligibility.invoke(null) ? 4 : 1;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    try { m.warn("Mini eligibility", error); } catch (Throwable ignored) { }
                }
            }
            int sequence = counter.incrementAndGet();
            compatEvent(m, sequence, 1, decision, 0, false);
            Object result = null;
            try {
                if (decision == 4) {
                    forbidMethod.invoke(null, app.get(null));
                    noteMethod.invoke(receiver, "XWeb code download forbidden; native compatibility");
                } else result = chain.proceed();
            } catch (Throwable throwable) {
                try {
                    if (decision != 4) throw throwable;
                    Throwable failure = throwable instanceof InvocationTargetException
                            && throwable.getCause() != null ? throwable.getCause() : throwable;
                    try { m.warn("Mini native continuation", failure); } catch (Throwable ignored) { }
                    throw failure;
                } finally {
                    // Runs before either rethrow, so a failing call still logs stage 2 with
                    // returned=0.
                    compatEvent(m, sequence, 2, decision, SystemClock.elapsedRealtime() - started, false);
                }
            }
            // Reached only on a normal return, so stage 2 is logged once per call.
            compatEvent(m, sequence, 2, decision, SystemClock.elapsedRealtime() - started, true);
            return result;
        });
    }

    private static void compatEvent(ModuleEntry m, int sequence, int stage, int decision,
            long duration, boolean returned) {
        if (sequence <= 8) {
            try { m.log(android.util.Log.INFO, "WeChatCompatFix",
                    "[WCF] MiniCompat seq=" + sequence + " stage=" + stage
                    + " decision=" + decision + " duration_ms=" + duration
                    + " returned=" + (returned ? 1 : 0)); }
            catch (Throwable ignored) { }
        }
    }

    /**
     * Returns null for a foreign type, for the activity that is already current (a repeated
     * onCreate on the same instance), or for a finishing or destroyed activity.
     */
    private Sample begin(Object ui) {
        synchronized (this) {
            if (!uiType.isInstance(ui) || !(ui instanceof Activity)) return null;
            if (current != null && current.ui.get() == ui) return null;
            // Cleared before the live check, so even a dead activity ends the previous sample's
            // logging.
            current = null;
            if (!live((Activity) ui)) return null;
            long now = SystemClock.elapsedRealtime();
            if (count == 0) windowStart = now;
            // Example: the first call sets windowStart and gets seq 1, a second within 180 s gets
            // 2, and every later call gets 0; because count never resets, at most two samples are
            // numbered, and logging rejects seq 0.
            int seq = count >= 2 || now - windowStart > WINDOW_MS ? 0 : ++count;
            Sample sample = new Sample(seq, now, ui);
            current = sample;
            // emit is synchronized on the same monitor, and reentry is allowed, so logging here
            // under the lock is fine.
            emit(sample, 1, 0, 0, 0, 0, 0, false);
            return sample;
        }
    }

    private static boolean live(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Returns 1 while this sample's onCreate runs on this thread, and 2 when the activity's
     * listener has the expected type, is owned by this activity and is the same object as the
     * global listener. Otherwise, including on any reflection error, it returns 0.
     */
    private int association(Sample s) {
        try {
            Object ui = s.ui.get();
            if (!(ui instanceof Activity) || !live((Activity) ui)) return 0;
            if (creating.get() == s) return 1;
            Object listener = uiListener.get(ui);
            return listenerType.isInstance(listener) && listenerOwner.get(listener) == ui
                    && globalListener.get(null) == listener ? 2 : 0;
        } catch (Throwable ignored) { return 0; }
    }

    private boolean logging(Sample s) {
        // windowStart belongs to the first sample, so the second sample's logging ends at the same
        // moment.
        return s.seq != 0 && s.logs < 8 && SystemClock.elapsedRealtime() - windowStart <= WINDOW_MS;
    }

    private synchronized boolean active(Sample s) { return current == s; }

    /**
     * Handler.hasCallbacks needs API 29, so older releases never count as waiting. The check also
     * requires the handler's looper to be the current thread and the timeout mark to be clear.
     */
    private boolean waiting(Sample s, Handler h, Runnable task) throws IllegalAccessException {
        if (Build.VERSION.SDK_INT < 29) return false;
        Object ui = s.ui.get();
        return active(s) && ui instanceof Activity && live((Activity) ui)
                && uiHandler.get(ui) == h && waitTask.get(ui) == task
                && timerType.isInstance(task) && timerOwner.get(task) == ui
                && association(s) == 2 && !timeoutMark.getBoolean(null)
                && h.getLooper().isCurrentThread() && h.hasCallbacks(task);
    }

    private boolean pluginPending() throws IllegalAccessException {
        // Pending only when a manager and its task both exist and the task's ended flag is false.
        Object manager = pluginManager.get(null), task = manager == null ? null : pluginTask.get(manager);
        return task != null && !pluginEnded.getBoolean(task);
    }

    /**
     * Posts at most one recheck per sample, and only when the activity is waiting on its timer, no
     * local update is flagged and no plugin task is pending.
     */
    private void arm(Sample s) throws IllegalAccessException {
        if (Build.VERSION.SDK_INT < 29 || !s.nativeSetupSeen || s.armed) return;
        Object ui = s.ui.get();
        if (ui == null) return;
        Handler h = (Handler) uiHandler.get(ui);
        Object value = waitTask.get(ui);
        if (h == null || !(value instanceof Runnable) || !timerType.isInstance(value)) return;
        Runnable task = (Runnable) value;
        if (!waiting(s, h, task) || localUpdating.getBoolean(null) || pluginPending()) return;
        long boundary = boundaryTime.getLong(null);
        // boundaryTime is compared with wall-clock time, while the post delay uses uptime.
        long age = System.currentTimeMillis() - boundary;
        // Skipped when no boundary is recorded, when it lies in the future, or when 10 s have
        // already passed, because there is nothing to wait for then.
        if (boundary <= 0 || age < 0 || age >= 10_000) return;
        // Example: a boundary 4000 ms old gives a delay of 6100, so the recheck fires about 100 ms
        // after the 10-second mark.
        s.delay = 10_100 - age;
        long due = SystemClock.uptimeMillis() + s.delay;
        // One-shot recheck once the boundary cooldown has passed; weak references keep the UI collectable.
        WeakReference<Handler> handlerRef = new WeakReference<>(h);
        WeakReference<Runnable> taskRef = new WeakReference<>(task);
        s.armed = h.postDelayed(() -> recheck(s, handlerRef, taskRef, boundary, due), s.delay);
        // Action 1 means the recheck was posted and 7 means postDelayed returned false.
        event(s, 5, s.armed ? 1 : 7, -1, 0);
    }

    /**
     * Action codes logged: 5 conditions lapsed or references cleared, 9 still early by either
     * clock, 0 or 2 probe result, 3 task run, 8 task threw, 6 unexpected error.
     */
    private void recheck(Sample s, WeakReference<Handler> handlerRef, WeakReference<Runnable> taskRef,
            long boundary, long due) {
        if (s.checked) return;
        // Set before any check, so even a lapsed or failed recheck is never retried.
        s.checked = true;
        Handler h = handlerRef.get();
        Runnable task = taskRef.get();
        try {
            if (h == null || task == null || !waiting(s, h, task)) {
                event(s, 6, 5, -1, 0);
                return;
            }
            if (SystemClock.uptimeMillis() < due || System.currentTimeMillis() - boundary < 10_000) {
                event(s, 6, 9, -1, 0);
                return;
            }
            long started = SystemClock.elapsedRealtime();
            boolean running = (boolean) busy.invoke(null);
            versions(s);
            event(s, 6, running ? 2 : 0, running ? 1 : 0,
                    SystemClock.elapsedRealtime() - started);
            // The waiting conditions are checked again after the probe and metadata read, so the
            // task runs only if the activity still waits on it.
            if (!running && waiting(s, h, task)) {
                try {
                    // Run the pending UI timer now and drop its scheduled callback.
                    task.run();
                    // Removal follows the run, so the original delayed post does not run the timer
                    // a second time; if run throws, the removal is skipped.
                    h.removeCallbacks(task);
                    event(s, 7, 3, 0, 0);
                } catch (Throwable ignored) {
                    event(s, 7, 8, 0, 0);
                }
            }
        } catch (Throwable ignored) { event(s, 6, 6, -1, 0); }
    }

    /**
     * Metadata codes: 1 read with a known ABI, 4 read with an unrecognized ABI, 2 no SDK context,
     * 3 read failed.
     */
    private void versions(Sample s) {
        if (!s.nativeSetupSeen || !logging(s)) return;
        try {
            Context app = (Context) sdkContext.get(null);
            if (app == null) { s.metadata = 2; return; }
            String abi = (String) abiCache.get(null);
            s.abi = "arm64-v8a".equals(abi) ? 1 : "armeabi-v7a".equals(abi) ? 2 : 0;
            SharedPreferences sp = app.getSharedPreferences("XWALKINFOS", Context.MODE_MULTI_PROCESS);
            s.version64 = sp.getInt("back_core_version_for_arm64-v8a", -1);
            s.version32 = sp.getInt("back_core_version_for_armeabi-v7a", -1);
            // Example: an ABI of arm64-v8a gives abi 1, so versionCur copies version64; any other
            // string leaves it UNKNOWN.
            s.versionCur = s.abi == 1 ? s.version64 : s.abi == 2 ? s.version32 : UNKNOWN;
            Object environment = coreInfo.get(null);
            s.loaded = environment == null ? -1 : coreVersion.getInt(environment);
            s.metadata = s.abi == 0 ? 4 : 1;
        } catch (Throwable ignored) { s.metadata = 3; }
    }

    /**
     * Used for the recheck stages; association, outcome, extra and error are logged as 0, and a
     * logging failure is swallowed.
     */
    private void event(Sample s, int stage, int action, int busyResult, long duration) {
        try { emit(s, stage, duration, 0, 0, 0, 0, false, action, busyResult); }
        catch (Throwable ignored) { }
    }

    private void emit(Sample s, int stage, long duration, int association, int outcome,
            int extra, int error, boolean returned) {
        emit(s, stage, duration, association, outcome, extra, error, returned, 0, -1);
    }

    /**
     * Each field starts at -1 and stays -1 when it cannot be read. The core, boundary and plugin
     * fields are read only after the native setup was seen.
     */
    private synchronized void emit(Sample s, int stage, long duration, int association, int outcome,
            int extra, int error, boolean returned, int action, int busyResult) {
        if (!active(s) || !logging(s)) return;
        // The count goes up before the line is built, so a sample logs at most eight lines even if
        // building the line fails.
        s.logs++;
        int live = -1, listener = -1, wait = -1, timeout = -1, local = -1,
                recent = -1, plugin = -1;
        Object ui = s.ui.get();
        if (ui instanceof Activity) {
            try { live = live((Activity) ui) ? 1 : 0; } catch (Throwable ignored) { }
            try { Object value = uiListener.get(ui); listener = listenerType.isInstance(value)
                    && listenerOwner.get(value) == ui ? 1 : 0; } catch (Throwable ignored) { }
            try { wait = waitTask.get(ui) == null ? 0 : 1; } catch (Throwable ignored) { }
            try { timeout = timeoutMark.getBoolean(null) ? 1 : 0; } catch (Throwable ignored) { }
            if (s.nativeSetupSeen) {
            try { local = localUpdating.getBoolean(null) ? 1 : 0; } catch (Throwable ignored) { }
            try { long value = boundaryTime.getLong(null);
                // Math.abs counts a boundary slightly in the future as recent, whereas arm rejects
                // a negative age.
                recent = value > 0 && Math.abs(System.currentTimeMillis() - value) < 10_000 ? 1 : 0; }
            catch (Throwable ignored) { }
            try { Object manager = pluginManager.get(null); Object holder = manager == null
                    ? null : pluginTask.get(manager); plugin = holder == null
                    || pluginEnded.getBoolean(holder) ? 0 : 1; }
            catch (Throwable ignored) { plugin = -1; }
            }
        }
        module.log(android.util.Log.INFO, "WeChatCompatFix", "[WCF] MiniUpgradeTerminal seq="
                + s.seq + " stage=" + stage + " role=1 elapsed_ms="
                + (SystemClock.elapsedRealtime() - s.started) + " duration_ms=" + duration
                + " association=" + association + " outcome=" + outcome + " extra=" + extra
                + " error=" + error + " returned=" + (returned ? 1 : 0)
                + " listener=" + listener + " wait_assigned=" + wait
                + " timeout_mark=" + timeout + " live=" + live + " core_local=" + local
                + " recent_boundary=" + recent + " plugin_pending=" + plugin
                + " action=" + action + " busy_result=" + busyResult
                + " recheck_delay_ms=" + s.delay + " metadata=" + s.metadata
                + " abi=" + s.abi + " version_cur=" + s.versionCur
                + " version_arm64=" + s.version64 + " version_arm32=" + s.version32
                + " loaded_core=" + s.loaded);
    }

    /**
     * Holds one activity's diagnostics; the activity is held weakly, so a sample does not keep it
     * alive.
     */
    private static final class Sample {
        final int seq;
        final long started;
        final WeakReference<Object> ui;
        volatile boolean nativeSetupSeen;
        int logs, metadata, abi, loaded = UNKNOWN, versionCur = UNKNOWN,
                version64 = UNKNOWN, version32 = UNKNOWN;
        /**
         * armed and checked limit each sample to one posted recheck and one executed recheck.
         */
        boolean armed, checked;
        long delay;

        Sample(int seq, long started, Object ui) {
            this.seq = seq; this.started = started; this.ui = new WeakReference<>(ui);
        }
    }
}
