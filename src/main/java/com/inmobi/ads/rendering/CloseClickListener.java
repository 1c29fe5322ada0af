/*
 * Flags the close on the activity, then calls b() on its k field, logging any failure.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.gr;

final class CloseClickListener
        implements View.OnClickListener {
    final InMobiAdActivity activity;

    CloseClickListener(InMobiAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Set first, so it holds even if b() throws.
        activity.closeClicked = true;
        try {
            activity.k.b();
        } catch (Exception e) {
            gr.a((byte) 2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
