package com.pelvelio.istudiezpro.activities;

/**
 * Activity with the transitions App plays when a screen is shown over another one or returned to.
 */
public class AnimatedActivity extends BaseAppCompatActivity {

    public void overrideTransitionOnShow() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void overrideTransitionOnHide() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Up closes the screen when no parent activity is declared.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!super.onSupportNavigateUp())
            finish();
        return true;
    }
}
