package com.lannonor.kandian.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The empty see-through page before the article; swiping to it closes the article.
 */
public class NoneFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare view with no background, so what lies beneath shows through.
        return new View(inflater.getContext());
    }
}
