/*
 * Hosts one content frame whose fragment is chosen by an integer position, and remembers that
 * position as the current screen. addCustomFragmentSuper records the position, builds a fresh
 * fragment for it, stamps it with title and positions, and swaps it into the frame on the back
 * stack, tagged with the position as text. Lookup, removal, getPrevioustPosition and state
 * restoring all find fragments by that same tag.
 */
package com.velvevex.android.photoprocessing.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.BrowseFragment;
import com.velvevex.android.photoprocessing.fragment.ChangePasswordFragment;
import com.velvevex.android.photoprocessing.fragment.FilterFragment;
import com.velvevex.android.photoprocessing.fragment.HomeFragment;
import com.velvevex.android.photoprocessing.fragment.ProductFragment;
import com.velvevex.android.photoprocessing.fragment.SelfyCameraFragment;
import com.velvevex.android.photoprocessing.fragment.SettingsFragment;
import com.velvevex.android.photoprocessing.fragment.TagFragment;
import com.velvevex.android.photoprocessing.fragment.UploadImageFragment;
import com.velvevex.android.photoprocessing.fragment.UserImageFragment;

public class SuperFragmentActivity extends FragmentActivity {

    /**
     * Set by addCustomFragmentSuper or setCurrentPosition; -1 until then.
     */
    int iCurrentsPosition = -1;

    public void addCustomFragmentSuper(String sTile, int iPrevPosition, int iCurrentPosition, Bundle bundle) {
        Log.i("addCustomFragment", "iCurrentPosition " + iCurrentPosition);
        setCurrentPosition(iCurrentPosition);
        Log.i("addCustomFragment", "iCurrentPosition " + iCurrentPosition);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction tr = fragmentManager.beginTransaction();

        Fragment fr = getFragmentInstance(iCurrentPosition);
        if (fr != null) {
            // A fragment that is neither added nor hidden gets its arguments and metadata and
            // replaces the frame; otherwise it is only shown.
            if ((!fr.isAdded()) && (!fr.isHidden())) {

                if (fr instanceof SuperFragment) {
                    if (bundle != null) {
                        // Support-library fragments reject setArguments with IllegalStateException
                        // once active; the error is printed and the fragment is added without the
                        // bundle.
                        try {
                            fr.setArguments(bundle);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    ((SuperFragment) fr).setFragmentCurrentPosition(iCurrentPosition);
                    ((SuperFragment) fr).setFragmentPreviousPosition(iPrevPosition);
                    ((SuperFragment) fr).setFragmentTitle(sTile);
                }

                // Tag and back stack name are both the position as text, e.g. 21 becomes "21";
                // pressing back pops this entry and brings back the previous fragment.
                tr.replace(R.id.content_frame, fr, String.valueOf(iCurrentPosition)).addToBackStack(String.valueOf(iCurrentPosition));
            } else {
                tr.show(fr);
                Log.i("showing", "" + fr.getClass().getSimpleName());
            }
        }
        // Committed even when no fragment maps to the position, leaving an empty transaction.
        tr.commit();
    }

    /**
     * Removes the fragment with this tag only when it is currently added; otherwise commits an
     * empty transaction.
     */
    public void removeCustomFragment(String tag) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction tr = fragmentManager.beginTransaction();

        Fragment fr = fragmentManager.findFragmentByTag(tag);
        if (fr != null) {
            if (fr.isAdded()) {
                tr.remove(fr);
            }
        }

        tr.commit();
    }

    /**
     * Returns null when no fragment has the tag or it is not a SuperFragment.
     */
    public SuperFragment getCustomFragment(String tag) {
        Fragment frTemp = this.getSupportFragmentManager().findFragmentByTag(tag);
        SuperFragment fr = null;
        if (frTemp != null) {
            if (frTemp instanceof SuperFragment) {
                fr = (SuperFragment) frTemp;
            }
        }

        return fr;
    }

    public Fragment getFragment(String tag) {
        return this.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void setCurrentPosition(int iPosition) {
        iCurrentsPosition = iPosition;
    }

    public int getCurrentPosition() {
        return iCurrentsPosition;
    }

    /**
     * Reads the previous position stamped on the fragment tagged with the current position;
     * returns 0, the HomeFragment position, when none is found.
     */
    public int getPrevioustPosition() {
        SuperFragment fra = getCustomFragment(String.valueOf(iCurrentsPosition));
        if (fra != null) {
            return fra.getFragmentPreviousPosition();
        }
        return 0;
    }

    private Fragment getFragmentInstance(int iPosition) {
        Fragment fr = getInstance(iPosition);

        return fr;
    }

    /**
     * Builds a new fragment on each call: 0 home, 1 camera, 11 filter, 12 upload, 21 to 23 browse,
     * 3 product, 4 settings, 100 tag, 101 user images, 102 change password; any other value gives
     * null.
     */
    private Fragment getInstance(int iPosition) {
        Fragment fragment = null;

        Log.i("getInstance", "" + iPosition);

        if (iPosition == 0) {
            fragment = new HomeFragment();
        } else if (iPosition == 1) {
            fragment = new SelfyCameraFragment();
        } else if (iPosition == 11) {
            fragment = new FilterFragment();
        } else if (iPosition == 12) {
            fragment = new UploadImageFragment();
        } else if (iPosition == 21 || iPosition == 22 || iPosition == 23) {
            fragment = new BrowseFragment();
        } else if (iPosition == 3) {
            fragment = new ProductFragment();
        } else if (iPosition == 4) {
            fragment = new SettingsFragment();
        } else if (iPosition == 100) {
            fragment = new TagFragment();
        } else if (iPosition == 101) {
            fragment = new UserImageFragment();
        }else if (iPosition == 102) {
             fragment = new ChangePasswordFragment();
        }


        return fragment;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Forwards restored state to the fragment tagged with the current position, if it is a
        // SuperFragment.
        SuperFragment frag = getCustomFragment(String.valueOf(getCurrentPosition()));
        if (frag != null) {
            frag.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
