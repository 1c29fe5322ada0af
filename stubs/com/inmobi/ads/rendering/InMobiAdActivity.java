// Stand-in for the InMobi SDK's full-screen ad activity (an ad service, not served here): its screen
// is a close control, whose click (CloseClickListener) marks the close, and its ad container's
// close finishes the activity.
package com.inmobi.ads.rendering;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class InMobiAdActivity extends Activity {
    boolean closeClicked = false;
    final AdContainer k = new AdContainer();
    Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new CloseClickListener(this));
        setContentView(closeButton);
    }

    final class AdContainer {
        void b() {
            finish();
        }
    }
}
