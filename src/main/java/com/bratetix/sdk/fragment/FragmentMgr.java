/*
 * Runs a stack of fragments shown over a web view. Each fragment is created from an integer type
 * and added with that type's decimal string as both its tag and its back-stack name, so lookup by
 * type and by back-stack entry both go through findFragmentByTag. Adding a fragment pauses the top
 * stacked fragment and the web view. Popping resumes the fragment below it, or the web view once
 * the stack is empty. Back and volume keys go to the top stacked fragment, and the most recently
 * constructed instance is returned by getIntrance.
 */
package com.bratetix.sdk.fragment;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.video.preference.PlayerPreference;
import com.bratetix.sdk.web.BratetixWebView;
import com.bratetix.sdk.web.R;

public class FragmentMgr implements FragmentManager.OnBackStackChangedListener {
    public static final int FRAGMENT_TYPE_VIDEO_VIEW = 1;
    public static final int FRAGMENT_TYPE_DOWNLOAD_HOME = 2;
    public static final int FRAGMENT_TYPE_SETTING = 3;
    public static final int FRAGMENT_TYPE_DETAIL = 4;

    public static final String FRAGMENT_MEDIA_CONTENT_KEY = "FRAGMENT_MEDIA_CONTENT_KEY";
    public static final String FRAGMENT_PROXY_SERVER_PORT = "FRAGMENT_PROXY_SERVER_PORT";
    public static final String FRAGMENT_DOWNLOAD_URL_LIST = "FRAGMENT_DOWNLOAD_URL_LIST";
    public static final String FRAGMENT_VIDEO_LISTENER = "FRAGMENT_VIDEO_LISTENER";
    public static final String FRAGMENT_STREAM_URL = "FRAGMENT_STREAM_URL";

    public static final String FRAGMENT_DOWNLOAD_LIST_LISTENER = "FRAGMENT_DOWNLOAD_LIST_LISTENER";
    public static final String FRAGMENT_MAIN_PAGE_ERROR = "FRAGMENT_MAIN_PAGE_ERROR";
    public static final String FRAGMENT_SOFT_N_CONTROL = "FRAGMENT_SOFT_N_CONTROL";
    public static final String FRAGMENT_SOFT_N_SUPPORT = "FRAGMENT_SOFT_N_SUPPORT";

    /**
     * Set by each constructor call and null until the first one runs.
     */
    private static FragmentMgr mFragmentMgr;
    private static final String TAG = FragmentMgr.class.getSimpleName();

    private FragmentManager mFragmentManager;
    AppCompatActivity mActivity;
    BratetixWebView mBratetixWebView;

    public FragmentMgr(AppCompatActivity activity, BratetixWebView webview) {
        mFragmentMgr = this;

        mActivity = activity;
        mBratetixWebView = webview;

        mFragmentManager = mActivity.getSupportFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);
    }

    public static FragmentMgr getIntrance() {
        return mFragmentMgr;
    }

    public void addFragment(final int type, final boolean addToBackStack) {
        addFragment(type, null, addToBackStack);
    }

    /**
     * Returns null when no fragment of that type has been added, because the tag is
     * String.valueOf(type).
     */
    public Fragment findFragment(final int type) {
        return mFragmentManager.findFragmentByTag(String.valueOf(type));
    }

    /**
     * Does nothing on an empty stack. Otherwise it acts only when the top entry is the download
     * home type, calling onResume on that fragment directly if it is visible. A name that isn't a
     * number is caught below.
     */
    @Override
    public void onBackStackChanged() {
        Log.d(TAG, "onBackStackChanged()");

        if (mFragmentManager == null || mFragmentManager.getBackStackEntryCount() < 1) {
            return;
        }

        // The top entry sits at count - 1, and its name is the tag string passed to
        // addToBackStack.
        String name = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();

        try {
            int fragmentType = Integer.parseInt(name);
            if (fragmentType == FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME) {
                Fragment fragment = mFragmentManager.findFragmentByTag(String.valueOf(FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME));
                if (fragment != null && fragment.isVisible()) {
                    fragment.onResume();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTION_DOWN is handled. Back goes through popBackStack, while volume keys reach the top
     * fragment and count as handled only when the stack is non-empty. Every other case returns
     * false so the caller can handle the key.
     */
    public boolean onKeyDown(final int code, final KeyEvent event) {
        Log.d(TAG, "onKeyDown code:" + code + " action:" + event.getAction());

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_BACK) {
                return popBackStack();
            } else if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                int count = mFragmentManager.getBackStackEntryCount();
                if (count > 0) {
                    --count;
                    // Back-stack names equal the fragment tags, so the top entry's name finds its
                    // fragment.
                    BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(mFragmentManager.getBackStackEntryAt(count).getName());
                    if (code == KeyEvent.KEYCODE_VOLUME_UP) {
                        fragment.onVolumeUp();
                    } else {
                        fragment.onVolumeDown();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles the volume keys exactly as onKeyDown does, but never handles the back key.
     */
    public boolean onSoftNKeyDown(final int code, final KeyEvent event) {
        Log.d(TAG, "onKeyDown code:" + code + " action:" + event.getAction());

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                int count = mFragmentManager.getBackStackEntryCount();
                if (count > 0) {
                    --count;
                    BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(mFragmentManager.getBackStackEntryAt(count).getName());
                    if (code == KeyEvent.KEYCODE_VOLUME_UP) {
                        fragment.onVolumeUp();
                    } else {
                        fragment.onVolumeDown();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With any entries stacked this returns true, whether or not the top fragment consumed the
     * press. Example with count 2: the entry at index 1 is offered the press, and if it declines
     * it is popped and the fragment at index 0 is resumed. With count 0 the web view is resumed
     * and false is returned.
     */
    public boolean popBackStack() {
        int count = mFragmentManager.getBackStackEntryCount();

        if (count > 0) {
            int top = count - 1;

            BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(mFragmentManager.getBackStackEntryAt(top).getName());

            if (fragment.onBackPressed() == false) {
                // The pop is synchronous, so the entry below is already the top when it is looked
                // up next.
                mFragmentManager.popBackStackImmediate();

                // top > 0 means an entry remained below the popped one; otherwise the stack is now
                // empty and the web view resumes.
                if (top > 0) {
                    --top;
                    fragment = (BaseFragment)mFragmentManager.findFragmentByTag(mFragmentManager.getBackStackEntryAt(top).getName());
                    fragment.onResume();

                } else {
                    mBratetixWebView.onResume();
                }
            }
            return true;
        }
        mBratetixWebView.onResume();
        return false;
    }

    /**
     * Pops the entry named after this type together with every entry above it. A type with no
     * fragment under its tag only logs a warning.
     */
    public void popFragment(final int type) {
        int count = mFragmentManager.getBackStackEntryCount();

        if (mFragmentManager.findFragmentByTag(String.valueOf(type)) != null) {
            mFragmentManager.popBackStackImmediate(String.valueOf(type), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The pop is inclusive and may take the entries above too, so count is read again
            // after it; once the stack is empty the web view resumes.
            count = mFragmentManager.getBackStackEntryCount();

            if (count == 0) {
                mBratetixWebView.onResume();
            }
        } else {
            Log.w(TAG, String.format("cannot pop. not found fragment(%d)", type));
        }
    }

    /**
     * Adds the fragment to R.id.fragment_layout under its type tag. It optionally records a
     * back-stack entry with the same name, so popBackStack and popFragment can find it. Any
     * exception is printed and swallowed, so the caller gets no sign of failure.
     */
    public void addFragment(final int type, final Bundle data, final boolean addToBackStack) {
        try {
            String tag = String.valueOf(type);

            Fragment fragment = createFragment(type, data);

            FragmentTransaction tr = mFragmentManager.beginTransaction();
            tr.add(R.id.fragment_layout, fragment, tag);

            if (addToBackStack) {
                tr.addToBackStack(tag);
            }

            // The current top is paused by hand before commit. Since commit only schedules the
            // transaction, the count here does not yet include the new fragment.
            int count = mFragmentManager.getBackStackEntryCount();
            if (count > 0) {
                --count;
                BaseFragment fragmentPause = (BaseFragment)mFragmentManager.findFragmentByTag(mFragmentManager.getBackStackEntryAt(count).getName());
                fragmentPause.onPause();
            }

            tr.commit();

            // The web view is paused whether or not the fragment went on the back stack.
            mBratetixWebView.onPause();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addFragment(final int type, final int layoutId, final boolean addToBackStack) {
        addFragment(type, layoutId, null, addToBackStack);
    }

    /**
     * Same steps as the layout-less version, but the fragment goes into the given container id.
     */
    public void addFragment(final int type, final int layoutId, final Bundle data, final boolean addToBackStack) {
        try {
            String tag = String.valueOf(type);

            Fragment fragment = createFragment(type, data);

            FragmentTransaction tr = mFragmentManager.beginTransaction();
            tr.add(layoutId, fragment, tag);

            if (addToBackStack) {
                tr.addToBackStack(tag);
            }

            int count = mFragmentManager.getBackStackEntryCount();
            if (count > 0) {
                --count;
                BaseFragment fragmentPause = (BaseFragment)mFragmentManager.findFragmentByTag(mFragmentManager.getBackStackEntryAt(count).getName());
                fragmentPause.onPause();
            }

            tr.commit();

            mBratetixWebView.onPause();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the four type constants to their fragment classes; any other value yields null.
     */
    private Fragment createFragment(final int type, final Bundle data) {

        Fragment fragment = null;

        switch (type) {
            case FRAGMENT_TYPE_DOWNLOAD_HOME:
                fragment = new DownloadHome();
                break;
            case FRAGMENT_TYPE_SETTING:
                fragment = new PlayerPreference();
                break;
            case FRAGMENT_TYPE_VIDEO_VIEW:
                fragment = new VideoView();
                break;
            case FRAGMENT_TYPE_DETAIL:
                fragment = new BratetixContentDetail();
                break;
        }

        if (fragment != null) {
            // Arguments are attached only when data is non-null, so fragments added without data
            // get none set here.
            if (data != null) {
                fragment.setArguments(data);
            }
        }

        return fragment;
    }
}
