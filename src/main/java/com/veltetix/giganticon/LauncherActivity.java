/*
 * Launcher screen with a quit button that closes the activity and a cloud image that spins when
 * tapped.
 */
package com.veltetix.giganticon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity_layout);

        final Button quit = findViewById(R.id.quit_button);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageView happyCloud = findViewById(R.id.happy_cloud_image);

        // Two full counter-clockwise turns about the view's centre over 1.7 seconds, played once.
        // The interpolator first pulls back, then overshoots before settling.
        final RotateAnimation anim = new RotateAnimation(0.0f, -360.0f*2,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1700);
        anim.setRepeatCount(0);
        anim.setInterpolator(new AnticipateOvershootInterpolator(1.5f, 1.5f));

        happyCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the cloud already has an animation that has started is ignored, so a
                // spin in progress is not restarted.
                if ((happyCloud.getAnimation() != null) && happyCloud.getAnimation().hasStarted()) {
                    return;
                }
                happyCloud.startAnimation(anim);
            }
        });
    }
}
