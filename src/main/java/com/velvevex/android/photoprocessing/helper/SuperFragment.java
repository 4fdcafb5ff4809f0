/*
 * Base fragment that carries a title plus its current and previous navigation positions, which
 * SuperFragmentActivity fills in before adding it. Its lookup helpers find fragments by tag in the
 * host activity or the child fragment manager, and return null when nothing matches or the result
 * is not a SuperFragment. The two empty callbacks are hooks for subclasses; the activity calls
 * onRestoreInstanceState on the current fragment.
 */
package com.velvevex.android.photoprocessing.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class SuperFragment extends Fragment {

    String sTile = null;

    public SuperFragment() {

    }
    /**
     * Both positions stay -1 until the activity assigns them while adding this fragment.
     */
    int iPreviousPosition = -1;
    int iCurrentPosition = -1;

    public final String getFragmentTitle() {
        return sTile;
    }

    public final void setFragmentTitle(String title) {
        sTile = title;
    }

    public final void setFragmentPreviousPosition(int position) {
        iPreviousPosition = position;
    }

    public final int getFragmentPreviousPosition() {
        return iPreviousPosition;
    }

    public final void setFragmentCurrentPosition(int position) {
        iCurrentPosition = position;
    }

    public final int getFragmentCurrentPosition() {
        return iCurrentPosition;
    }

    public final SuperFragmentActivity getCustomActivity() {
        SuperFragmentActivity act = null;
        FragmentActivity actTemp = getActivity();
        if (actTemp != null) {
            if (actTemp instanceof SuperFragmentActivity) {
                act = (SuperFragmentActivity) actTemp;
            }
        }

        return act;
    }

    /**
     * Assumes the host is a SuperFragmentActivity; the tag is the decimal position used when the
     * fragment was added, e.g. "12".
     */
    public final SuperFragment getCustomFragment(String tag) {
        SuperFragment fr = null;
        Fragment frTemp = getCustomActivity().getCustomFragment(tag);
        if (frTemp != null) {
            if (frTemp instanceof SuperFragment) {
                fr = (SuperFragment) frTemp;
            }
        }

        return fr;
    }

    public final SuperFragment getChildCustomFragment(String tag) {
        SuperFragment fr = null;
        Fragment frTemp = getChildFragmentManager().findFragmentByTag(tag);
        if (frTemp != null) {
            if (frTemp instanceof SuperFragment) {
                fr = (SuperFragment) frTemp;
            }
        }

        return fr;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    public void OnRefresh(Bundle savedInstanceState) {

    }
}
