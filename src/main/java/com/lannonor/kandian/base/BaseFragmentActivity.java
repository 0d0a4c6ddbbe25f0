package com.lannonor.kandian.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * Base of the app's screens. Subclasses only call setContentView in onCreate; the views are then
 * looked up and wired in initViewAndEvent, which this class calls right after the content is set.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext = this;
    protected Activity mActivity = this;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs on every setContentView call, so content set twice gets its views wired twice.
        initViewAndEvent();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initViewAndEvent();
    }

    public abstract void initViewAndEvent();

    /**
     * Shows the fragment in the container, replacing what it held.
     */
    public void addScreen(int containerId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            // Back then restores the container's previous fragment instead of leaving the screen.
            transaction.addToBackStack(null);
        }
        // The replace runs later on the main thread, not when commit returns; committing after
        // onSaveInstanceState throws.
        transaction.commit();
    }
}
