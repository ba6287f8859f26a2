/*
 * Base class for the managed fragments. It gives empty volume hooks and a back hook that lets the
 * press through, and on resume it attaches an empty click listener to the subclass's main view.
 */
package com.bratetix.sdk.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected View mMainView;
    private View.OnClickListener mOnClickListener;

    private static final String TAG = BaseFragment.class.getSimpleName();

    public void onVolumeUp() {
    }

    public void onVolumeDown() {
    }

    /**
     * Returning false lets FragmentMgr pop this fragment; an override returning true keeps it on
     * the stack.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mOnClickListener == null) {
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
        }

        // Subclasses must assign mMainView before resume, or this throws.
        if (mMainView == null) {
            throw new NullPointerException("Fragment's MainView is NULL");
        }

        mMainView.setOnClickListener(mOnClickListener);
    }
}
