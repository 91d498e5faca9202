/*
 * Checks under Robolectric that the chat image transition fix sets the flag x only on the page the
 * gallery shows when it was opened from a chat. Every case loads the module into the main process,
 * opens the gallery for MSG_ID and builds an adapter over a two-row window. It then binds a page
 * through the hooked bind method and reads x on the page's tile. A child added to the page's media
 * frame changes where the flag lands.
 */
package io.github.bravetor.wechatcompatfix;

import static io.github.bravetor.wechatcompatfix.Host.MSG_ID;
import static io.github.bravetor.wechatcompatfix.Host.POSITION;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatImageTransitionFixTest {
    /** Loads the module, opens the gallery with the pager on shown and binds position bound. */
    private static boolean tileSampled(Host host, boolean fromChat, Object message, int shown, int bound)
            throws Exception {
        Activity gallery = host.loadedInMainProcess().openGallery(fromChat);
        // A null convertView makes bind build a fresh page, so no earlier bind can leave a flag
        // behind.
        return host.tileSampled(host.bind(host.adapter(gallery, message, shown), bound, null));
    }

    @Test
    public void bindFlagsTileOfCurrentImagePage() throws Exception {
        Host host = Host.plain();
        // Here every condition holds: the gallery was opened from a chat, the pager and the bind
        // are both at POSITION, and the message is kind 3.
        assertTrue(tileSampled(host, true, host.message(MSG_ID, 3), POSITION, POSITION));
    }

    @Test
    public void bindFlagsTileOnAlternateLayout() throws Exception {
        Host host = Host.alternate();
        // This is the same case on the alternate layout, whose loader supplies classes such as u1,
        // n2 and rh.
        assertTrue(tileSampled(host, true, host.message(MSG_ID, 3), POSITION, POSITION));
    }

    @Test
    public void bindLeavesPagesOutsideScope() throws Exception {
        Host host = Host.plain();
        Object image = host.message(MSG_ID, 3);
        assertFalse("not opened from a chat", tileSampled(host, false, image, POSITION, POSITION));
        // The pager shows POSITION but the page is bound at POSITION + 1, so it is not the current
        // page.
        assertFalse("neighbour page", tileSampled(host, true, image, POSITION, POSITION + 1));
        // The shown and bound positions agree, but POSITION + 1 does not show the launched
        // message's row.
        assertFalse("row outside the window", tileSampled(host, true, image, POSITION + 1, POSITION + 1));
        // The id still matches, but kind 1 is not an image.
        assertFalse("not an image", tileSampled(host, true, host.message(MSG_ID, 1), POSITION, POSITION));
    }

    @Test
    public void mediaFrameChildDecidesTarget() throws Exception {
        Host host = Host.plain().loadedInMainProcess();
        Activity gallery = host.openGallery(true);
        Object adapter = host.adapter(gallery, host.message(MSG_ID, 3), POSITION);
        // Pages first bound as a neighbour, then reused for the current position.
        View page = host.bind(adapter, POSITION + 1, null);
        View sample = host.sampleView(gallery);
        sample.setId(2131385408);
        host.mediaFrame(page).addView(sample);
        // The reused page keeps its holder in its tag, so the media frame's child is still there
        // at the rebind.
        host.bind(adapter, POSITION, page);
        assertTrue((boolean) Host.get(sample, "x"));
        assertFalse(host.tileSampled(page));

        View other = host.bind(adapter, POSITION + 1, null);
        host.mediaFrame(other).addView(new View(gallery));
        // A plain View child, which has no x, also leaves the tile unflagged.
        assertFalse(host.tileSampled(host.bind(adapter, POSITION, other)));
    }
}
