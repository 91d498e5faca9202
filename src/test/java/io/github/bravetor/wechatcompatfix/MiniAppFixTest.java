/*
 * Checks the two mini-program fixes. The first rechecks the upgrade screen once the core download
 * boundary is 10 s old and, if the core is not busy, runs the screen's wait task early. The second
 * hooks launching: for the precondition step with eligibility true, it forbids the download for
 * the application context and skips the original step. Assertions read host fields and the log
 * lines the framework captures, each tagged with a sample seq, a stage and an action or decision
 * code.
 */
package io.github.bravetor.wechatcompatfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import stub.framework.Framework;

@RunWith(RobolectricTestRunner.class)
public class MiniAppFixTest {
    private static boolean logged(String... parts) {
        // A line matches only if it contains every part; the trailing spaces keep "stage=5 " from
        // matching "stage=50".
        return Framework.lines().stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
    }

    /** Whether the screen's wait task is still posted. */
    private static boolean waitPosted(Activity screen) throws Exception {
        // f is the screen's handler and g its wait task, so this is true while the task is still
        // queued.
        return ((Handler) Host.get(screen, "f")).hasCallbacks((Runnable) Host.get(screen, "g"));
    }

    private static void assertRanEarly(Host host) throws Exception {
        // The boundary is 8 s old at opening, inside the 10 s window, so the recheck arms;
        // awaitRecheck sleeps about 2 s more, then idles the looper.
        Activity screen = host.openUpgrade(8_000L, false);
        host.awaitRecheck();
        // h is set only when the wait task runs, so h set, the screen finishing and nothing posted
        // together mean it ran early.
        assertTrue((boolean) Host.get(screen.getClass(), "h"));
        assertTrue(screen.isFinishing());
        assertFalse(waitPosted(screen));
    }

    private static void assertForbidsWhenEligible(Host host) throws Exception {
        Object step = host.launch(true, true);
        // launch clears forbiddenFor first, so a value here was set by this launch.
        assertEquals(RuntimeEnvironment.getApplication(), Host.forbiddenFor());
        assertNotNull(Host.get(step, "note"));
        // A null started means the original step never ran.
        assertNull(Host.get(step, "started"));
    }

    @Test
    public void recheckRunsWaitTaskEarly() throws Exception {
        assertRanEarly(Host.plain().loadedInMainProcess());
        assertTrue(logged("MiniUpgradeTerminal seq=1 stage=5 ", " action=1 "));
        assertTrue(logged("MiniUpgradeTerminal seq=1 stage=7 ", " action=3 "));
    }

    @Test
    public void recheckLeavesBusyCore() throws Exception {
        Host host = Host.plain().loadedInMainProcess();
        // With the core busy the task must stay queued and the screen open.
        Activity screen = host.openUpgrade(8_000L, true);
        host.awaitRecheck();
        assertFalse(screen.isFinishing());
        assertTrue(waitPosted(screen));
        assertTrue(logged("seq=1 stage=6 ", " action=2 busy_result=1 "));
    }

    @Test
    public void recheckArmsOnlyWithinTenSecondsOfBoundary() throws Exception {
        // A boundary 10 s old is already past the window, and one 5 s in the future is before it;
        // both log stage 2 and neither arms (stage 5).
        Host.plain().loadedInMainProcess().openUpgrade(10_000L, false);
        Host.plain().loadedInMainProcess().openUpgrade(-5_000L, false);
        assertTrue(logged("seq=1 stage=2 "));
        assertFalse(logged("stage=5 "));
    }

    @Test
    public void numbersAtMostTwoSamples() throws Exception {
        Host host = Host.plain().loadedInMainProcess();
        for (int i = 0; i < 3; i++) host.openUpgrade(60_000L, false);
        Set<String> seqs = new TreeSet<>();
        // A line without " seq=" would survive replaceAll whole and break the equality, so this
        // also checks that every line carries a seq.
        Framework.lines().forEach(line -> seqs.add(line.replaceAll(".* seq=(\\d+) .*", "$1")));
        assertEquals(new TreeSet<>(Arrays.asList("1", "2")), seqs);
    }

    @Test
    public void launchHookForbidsOnlyForEligiblePrecondition() throws Exception {
        Host host = Host.plain().loadedInMainProcess();
        assertForbidsWhenEligible(host);
        assertTrue(logged("MiniCompat seq=1 stage=2 decision=4 ", " returned=1"));
        assertNotNull(Host.get(host.launch(true, false), "started"));
        assertTrue(logged("MiniCompat seq=2 stage=1 decision=1 "));
        // A plain launch step is left alone even when eligible: the original runs and nothing is
        // forbidden (decision 3).
        assertNotNull(Host.get(host.launch(false, true), "started"));
        assertNull(Host.forbiddenFor());
        assertTrue(logged("MiniCompat seq=3 stage=1 decision=3 "));
    }

    @Test
    public void failingEligibilityRunsOriginal() throws Exception {
        // A null eligibility makes the eligibility lookup fail; the hook then falls back to the
        // original step with decision 0.
        Object step = Host.plain().loadedInMainProcess().launch(true, null);
        assertNotNull(Host.get(step, "started"));
        assertTrue(logged("MiniCompat seq=1 stage=1 decision=0 "));
        // 5 is the value of Log.WARN, the level ModuleEntry.warn logs at.
        assertTrue(logged("5 WeChatCompatFix: [WCF] Mini eligibility "));
    }

    @Test
    public void bothFixesWorkOnAlternateLayout() throws Exception {
        Host host = Host.alternate().loadedInMainProcess();
        assertRanEarly(host);
        assertForbidsWhenEligible(host);
    }
}
