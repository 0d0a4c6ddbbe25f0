package com.lannonor.kandian.stack;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The article screens that are open, so that coming back home can close them all.
 */
public class TaskStackHelper {

    private final List<Activity> activities = new ArrayList<>();

    public void addTask(Activity activity) {
        activities.add(activity);
    }

    public void destroy(Activity activity) {
        activities.remove(activity);
    }

    public void cleanAll() {
        // Loops over a copy, so a destroy call during the loop cannot break the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
