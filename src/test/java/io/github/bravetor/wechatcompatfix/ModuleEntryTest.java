/*
 * Checks the module's registration resources and which hooks ModuleEntry installs for each process
 * role. In a system host's main process on API 102 all three hook ids are installed. The
 * ":support" process gets only the mini compatibility hook, and every other case gets none. A host
 * member of an unexpected type drops just its own fix, with a warning, while the rest still
 * install. Hook ids are read from the framework in the order they were installed.
 */
package io.github.bravetor.wechatcompatfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.framework.Framework;

@RunWith(RobolectricTestRunner.class)
public class ModuleEntryTest {
    private static final String HOST = "com.tencent.mm";
    /**
     * This order is the install order in onPackageReady: the chat image fix, then the mini upgrade
     * fix, then the mini compatibility fix.
     */
    private static final List<String> ALL = Arrays.asList(
            "chat_image_transition_measure_only", "mini_upgrade_ui_cooldown", "mini_native_compat");

    private static String resource(String name) throws Exception {
        try (InputStream in = ModuleEntry.class.getClassLoader().getResourceAsStream("META-INF/xposed/" + name)) {
            // trim drops the trailing newline so that a one-line list such as scope.list compares
            // equal to HOST.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static List<String> hooksAfterLoading(String pkg, String process, boolean system, int api)
            throws Exception {
        Host.load(pkg, process, system, api, Host.plain().loader);
        // The successive calls below expect fresh lists, so each result covers only the latest
        // load.
        return Framework.hookIds();
    }

    @Test
    public void registrationAndManifestResolve() throws Exception {
        // java_init.list must name a class that extends XposedModule.
        assertTrue(XposedModule.class.isAssignableFrom(Class.forName(resource("java_init.list"))));
        assertTrue(resource("module.prop").contains("minApiVersion=102"));
        assertEquals(HOST, resource("scope.list"));
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        // Comparing strings, not ids, checks that the manifest's label and description point at
        // the module's own resources.
        assertEquals(app.getString(R.string.app_name), app.getString(info.labelRes));
        assertEquals(app.getString(R.string.module_description), app.getString(info.descriptionRes));
        assertNotNull(app.getDrawable(info.icon));
    }

    @Test
    public void installsHooksByProcessRole() throws Exception {
        assertEquals(ALL, hooksAfterLoading(HOST, HOST, true, 102));
        assertEquals(Collections.singletonList("mini_native_compat"),
                hooksAfterLoading(HOST, HOST + ":support", true, 102));
        assertEquals(Collections.emptyList(), hooksAfterLoading(HOST, HOST + ":tools", true, 102));
        // The same host counts for nothing unless it is a system app, and API 101 is below the
        // required 102.
        assertEquals(Collections.emptyList(), hooksAfterLoading(HOST, HOST, false, 102));
        assertEquals(Collections.emptyList(), hooksAfterLoading("com.example", HOST, true, 102));
        assertEquals(Collections.emptyList(), hooksAfterLoading(HOST, HOST, true, 101));
    }

    @Test
    public void memberOfWrongTypeSkipsOnlyItsFix() throws Exception {
        // The alternate layout's upgrade screen, whose listener field has another type, in an
        // otherwise plain host.
        ClassLoader host = Host.altLoader(name -> name.startsWith(Host.APPBRAND + "ui.") || name.startsWith("s96."));
        Host.load(HOST, HOST, true, 102, host);
        assertEquals(Arrays.asList("chat_image_transition_measure_only", "mini_native_compat"), Framework.hookIds());
        // The failure message lists every captured line, for diagnosis.
        assertTrue(Framework.lines().toString(), Framework.lines().stream().anyMatch(line ->
                line.startsWith("5 WeChatCompatFix: [WCF] Mini upgrade fix") && line.contains("Unexpected field contract")));
    }
}
