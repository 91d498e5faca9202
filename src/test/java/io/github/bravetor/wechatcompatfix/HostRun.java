/*
 * The start, kept out of the default test run: the framework stand-in loads the module into the
 * host's main process, then the host opens the chat gallery, opens the mini-program upgrade
 * screen and launches a mini-program twice. The framework prints its log lines as they come; this
 * prints what each host object ended as.
 */
package io.github.bravetor.wechatcompatfix;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        Host host = Host.plain().loadedInMainProcess();

        Activity gallery = host.openGallery(true);
        Object adapter = host.adapter(gallery, host.message(Host.MSG_ID, 3), Host.POSITION);
        View current = host.bind(adapter, Host.POSITION, null);
        View neighbour = host.bind(adapter, Host.POSITION + 1, null);
        System.out.println("gallery: current tile x=" + host.tileSampled(current)
                + ", neighbour tile x=" + host.tileSampled(neighbour));

        Activity screen = host.openUpgrade(8_000L, false);
        host.awaitRecheck();
        System.out.println("upgrade screen: wait task ran=" + Host.get(screen.getClass(), "h")
                + ", finishing=" + screen.isFinishing());

        Object step = host.launch(true, true);
        System.out.println("launch when eligible: download forbidden=" + (Host.forbiddenFor() != null)
                + ", note=" + Host.get(step, "note") + ", original ran=" + (Host.get(step, "started") != null));
        step = host.launch(true, false);
        System.out.println("launch when not eligible: download forbidden=" + (Host.forbiddenFor() != null)
                + ", original ran=" + (Host.get(step, "started") != null));
    }
}
