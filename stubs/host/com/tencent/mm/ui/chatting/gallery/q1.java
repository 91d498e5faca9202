/* Stand-in for the host app's chat gallery adapter (plain layout); C is the hooked bind. */
package com.tencent.mm.ui.chatting.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mm.ui.base.WxImageView;

import stub.framework.Framework;

public class q1 {
    public ImageGalleryUI g;
    public j2 h;

    public View C(int position, View convertView, ViewGroup parent) {
        return (View) Framework.call(q1.class, "C", this,
                args -> page(position, convertView, parent), position, convertView, parent);
    }

    /** Reuses a convert view that carries a holder, else makes a page with an empty media frame. */
    private View page(int position, View convertView, ViewGroup parent) {
        View page = convertView;
        nb holder;
        if (convertView != null && convertView.getTag() instanceof nb) {
            holder = (nb) convertView.getTag();
        } else {
            Context context = parent.getContext();
            holder = new nb();
            holder.E = new FrameLayout(context);
            holder.D = new WxImageView(context);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(holder.E);
            frame.addView(holder.D);
            frame.setTag(holder);
            page = frame;
        }
        holder.b = this;
        holder.c = position;
        return page;
    }
}
