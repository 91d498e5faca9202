/* Stand-in for the host app's chat gallery adapter (alternate layout); E is the hooked bind. */
package com.tencent.mm.ui.chatting.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mm.ui.base.WxImageView;

import stub.framework.Framework;

public class u1 {
    public ImageGalleryUI g;
    public n2 h;

    public View E(int position, View convertView, ViewGroup parent) {
        return (View) Framework.call(u1.class, "E", this,
                args -> page(position, convertView, parent), position, convertView, parent);
    }

    /** Reuses a convert view that carries a holder, else makes a page with an empty media frame. */
    private View page(int position, View convertView, ViewGroup parent) {
        View page = convertView;
        rh holder;
        if (convertView != null && convertView.getTag() instanceof rh) {
            holder = (rh) convertView.getTag();
        } else {
            Context context = parent.getContext();
            holder = new rh();
            holder.F = new FrameLayout(context);
            holder.E = new WxImageView(context);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(holder.F);
            frame.addView(holder.E);
            frame.setTag(holder);
            page = frame;
        }
        holder.b = this;
        holder.c = position;
        return page;
    }
}
