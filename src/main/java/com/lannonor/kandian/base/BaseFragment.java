package com.lannonor.kandian.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. mContext and mActivity are the host activity, set when attached,
 * so they can be used from onCreate on. isVisible is true while the fragment is resumed and is the
 * page shown to the user (a ViewPager keeps its neighbours resumed with the hint off).
 */
public class BaseFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected Activity mActivity;
    protected boolean isVisible;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page resumed while a ViewPager has its hint off stays not visible until
        // setUserVisibleHint(true) arrives.
        isVisible = getUserVisibleHint();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is resumed; isResumed keeps isVisible false
        // until onResume sets it.
        isVisible = isVisibleToUser && isResumed();
    }
}
