package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.gr;

final class CloseClickListener
        implements View.OnClickListener {
    final InMobiAdActivity activity;

    CloseClickListener(InMobiAdActivity inmobiadactivity) {
        activity = inmobiadactivity;
    }

    @Override
    public final void onClick(View view) {
        // Runs before the try, so its exceptions are not caught here.
        InMobiAdActivity.access$22800(activity);
        // Exceptions from the call below are logged rather than rethrown.
        try {
            activity.k.b();
        } catch (Exception e) {
            String tag = InMobiAdActivity.g;
            gr.a((byte) 2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
