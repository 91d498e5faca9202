/*
 * Hooks the host gallery adapter's bind method and, after each bind, sets a boolean field on one
 * image view of the page the pager is showing, but only when the gallery was opened from a chat
 * for a single image message. The constructor resolves every host class, field and method up front
 * through HostSymbols, so any mismatch fails construction rather than a later hook call. install
 * must be called on a built instance to register the hook. The hook runs the original bind first,
 * then applySamplerGuard passes the result through thread, activity, pager, holder, animation and
 * message checks before touching at most one view per call.
 */
package io.github.bravetor.wechatcompatfix;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

final class ChatImageTransitionFix {
    /**
     * View id passed to findViewById inside the holder's media frame; a match is used only if it
     * is an instance of mediaTileType.
     */
    private static final int MEDIA_SAMPLE_ID = 2131385408;

    private final ModuleEntry module;

    private final Class<?> galleryType;
    private final Class<?> holderType;
    private final Class<?> baseViewType;
    private final Class<?> mediaTileType;
    private final Class<?> messageType;
    private final Method messageId;
    private final Method messageKind;
    private final Field holderMedia;
    private final Field adapterData;
    private final Field dataRows;
    private final Field dataOffset;
    private final Field dataFocus;
    private final Field dataAnchor;
    private final Method bind;
    private final Method currentItem;
    private final Field adapterUI;
    private final Field holderOwner;
    private final Field holderTile;
    private final Field holderPosition;
    private final Field pager;
    private final Field currentId;
    private final Field backGrid;
    private final Field previewOnly;
    private final Field helper;
    private final Field animationState;
    private final Field samplingStarted;

    /**
     * Each lookup throws ReflectiveOperationException when a class or member is absent or its type
     * or staticness differs, so no partly resolved instance can exist. dataAnchor is the only
     * static field and is later read with a null receiver.
     */
    ChatImageTransitionFix(ModuleEntry module) throws ReflectiveOperationException {
        this.module = module;
        Class<?> adapter = module.type("com.tencent.mm.ui.chatting.gallery.q1");
        Class<?> pager = module.type("com.tencent.mm.ui.base.MMViewPager");
        Class<?> tile = module.type("com.tencent.mm.ui.base.WxImageView");
        Class<?> helper = module.type("com.tencent.mm.ui.tools.x4");
        galleryType = module.type("com.tencent.mm.ui.chatting.gallery.ImageGalleryUI");
        holderType = module.type("com.tencent.mm.ui.chatting.gallery.nb");
        baseViewType = module.type("com.tencent.mm.graphics.ui.WxBaseImageView");
        mediaTileType = module.type("com.tencent.mm.plugin.media.view.SampleHDImageView");
        Class<?> dataType = module.type("com.tencent.mm.ui.chatting.gallery.j2");
        messageType = module.type("com.tencent.mm.storage.e9");
        messageId = HostSymbols.publicMethod(messageType, "getMsgId", long.class, false);
        messageKind = HostSymbols.publicMethod(messageType, "getType", int.class, false);
        holderMedia = hostField(holderType, "E", FrameLayout.class);
        adapterData = hostField(adapter, "h", dataType);
        dataRows = hostField(dataType, "b", List.class);
        dataOffset = hostField(dataType, "d", int.class);
        dataFocus = hostField(dataType, "e", int.class);
        dataAnchor = HostSymbols.field(dataType, "o", int.class, true);
        bind = HostSymbols.publicMethod(adapter, "C", View.class, false, int.class, View.class, ViewGroup.class);
        currentItem = HostSymbols.publicMethod(pager, "getCurrentItem", int.class, false);
        adapterUI = hostField(adapter, "g", galleryType);
        holderOwner = hostField(holderType, "b", adapter);
        holderTile = hostField(holderType, "D", tile);
        holderPosition = hostField(holderType, "c", int.class);
        this.pager = hostField(galleryType, "n", pager);
        currentId = hostField(galleryType, "D", long.class);
        backGrid = hostField(galleryType, "L2", boolean.class);
        previewOnly = hostField(galleryType, "t", boolean.class);
        this.helper = hostField(galleryType, "t2", helper);
        animationState = hostField(helper, "u", int.class);
        samplingStarted = hostField(baseViewType, "x", boolean.class);
    }

    /**
     * Shorthand for the instance-field lookups, which make up most of the fields resolved here.
     */
    private static Field hostField(Class<?> type, String name, Class<?> fieldType)
            throws ReflectiveOperationException {
        return HostSymbols.field(type, name, fieldType, false);
    }

    void install() {
        // The original bind always runs and its result is always returned. Any error from the
        // guard is logged and swallowed, so the host sees bind's normal outcome; the
        // argument-count and Integer check keeps a position from being read off an unexpected call
        // shape.
        module.intercept(bind, "chat_image_transition_measure_only", chain -> {
            Object result = chain.proceed();
            try {
                if (chain.getArgs().size() == 3 && chain.getArg(0) instanceof Integer) {
                    applySamplerGuard(chain.getThisObject(), result, (Integer) chain.getArg(0));
                }
            } catch (Throwable error) {
                module.warn("Chat image sampler guard", error);
            }
            return result;
        });
    }

    /**
     * Returns the view whose flag it set, or null as soon as any check fails; every early return
     * leaves host state untouched.
     */
    private View applySamplerGuard(
            Object adapter, Object result, int position
    ) throws ReflectiveOperationException {
        // Only main-thread binds with a non-negative position and a View result qualify, since
        // host views are read and written below.
        if (Looper.myLooper() != Looper.getMainLooper()
                || position < 0 || !(result instanceof View)) {
            return null;
        }
        Object ui = adapterUI.get(adapter);
        if (!(ui instanceof Activity) || !galleryType.isInstance(ui)) {
            return null;
        }
        Activity gallery = (Activity) ui;
        if (!scope(gallery)) {
            return null;
        }
        Object pager = this.pager.get(gallery);
        // Binds of neighbouring pages are skipped: only the position the pager currently shows
        // goes on.
        if (pager == null || (int) currentItem.invoke(pager) != position) {
            return null;
        }

        // The view's tag must be a holder owned by this same adapter and bound at this position,
        // which rejects recycled views that still carry a holder from another page.
        Object holder = ((View) result).getTag();
        if (!holderType.isInstance(holder)
                || holderOwner.get(holder) != adapter
                || holderPosition.getInt(holder) != position) {
            return null;
        }

        Object animationHelper = helper.get(gallery);
        // A missing helper reads as -1 and is rejected; only states 0 and 2 pass.
        int state = animationHelper == null ? -1 : animationState.getInt(animationHelper);
        if (state != 0 && state != 2) {
            return null;
        }

        Object data = adapterData.get(adapter);
        if (data == null) {
            return null;
        }
        Object rawRows = dataRows.get(data);
        // Requires a LinkedList specifically; any other List implementation is rejected.
        if (!(rawRows instanceof LinkedList)) {
            return null;
        }
        List<?> rows = (List<?>) rawRows;
        // Map the pager position onto the adapter's loaded message window.
        long row = (long) position - dataAnchor.getInt(null)
                + dataFocus.getInt(data) - dataOffset.getInt(data);
        // For example position 1002, anchor 1000, focus 3 and offset 1 give row 4, accepted only
        // if the list holds at least five messages. Working in long keeps the sum from wrapping
        // before this range check.
        if (row < 0L || row >= rows.size()) {
            return null;
        }
        Object message = rows.get((int) row);
        // The row must be a message of kind 3 whose id equals the id the gallery was launched
        // with; scope has already required that id to be positive.
        if (!messageType.isInstance(message)
                || (int) messageKind.invoke(message) != 3
                || (long) messageId.invoke(message)
                != gallery.getIntent().getLongExtra("img_gallery_msg_id", 0L)) {
            return null;
        }

        Object mediaFrame = holderMedia.get(holder);
        View target = null;
        // A visible media frame is searched first. A found view of the wrong type, or no match in
        // a frame that has children, aborts; only an empty frame, or a hidden or non-View media
        // field, falls through to the holder's tile.
        if (mediaFrame instanceof View && ((View) mediaFrame).getVisibility() == View.VISIBLE) {
            target = ((View) mediaFrame).findViewById(MEDIA_SAMPLE_ID);
            if (!mediaTileType.isInstance(target)) {
                if (!(mediaFrame instanceof ViewGroup) || ((ViewGroup) mediaFrame).getChildCount() != 0) {
                    return null;
                }
                target = null;
            }
        }
        if (target == null) {
            Object fallback = holderTile.get(holder);
            if (!(fallback instanceof View) || !baseViewType.isInstance(fallback)) {
                return null;
            }
            target = (View) fallback;
        }
        // An already-set flag means there is nothing to do, and null reports that no change was
        // made.
        if (samplingStarted.getBoolean(target)) {
            return null;
        }
        samplingStarted.setBoolean(target, true);
        return target;
    }

    /**
     * Accepts only a live gallery launched from a chat screen and not from the grid, with neither
     * backGrid nor previewOnly set. The launch id must be positive, and the gallery's current id
     * must be 0 or equal to it.
     */
    private boolean scope(Activity gallery) throws ReflectiveOperationException {
        if (gallery == null || gallery.isFinishing() || gallery.isDestroyed()
                || gallery.getIntent() == null
                || !gallery.getIntent().getBooleanExtra("img_gallery_enter_from_chatting_ui", false)
                || gallery.getIntent().getBooleanExtra("img_gallery_enter_from_grid", false)
                || backGrid.getBoolean(gallery) || previewOnly.getBoolean(gallery)) {
            return false;
        }
        long launched = gallery.getIntent().getLongExtra("img_gallery_msg_id", 0L);
        long pagerMessage = currentId.getLong(gallery);
        return launched > 0L && (pagerMessage == 0L || pagerMessage == launched);
    }
}
