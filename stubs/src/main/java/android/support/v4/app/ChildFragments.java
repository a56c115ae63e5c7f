// Stand-in for the Support Library's child fragment manager, which r7 (the only support-v4 jar served) lacks: a
// fragment manager of its own for the screens nested in a screen, moved through the states of its parent, so that
// what the parent adds while it comes up is there when it starts (as Fragment.getChildFragmentManager() does).
package android.support.v4.app;

public final class ChildFragments {

    private ChildFragments() {
    }

    /** A manager for the parent's nested screens, brought to the state the parent is in. */
    public static FragmentManager create(Fragment parent) {
        // Each call makes a new manager, while Fragment.getChildFragmentManager() keeps one per
        // fragment.
        FragmentManagerImpl manager = new FragmentManagerImpl();
        manager.attachActivity(parent.getActivity());
        moveTo(manager, parent.mState);
        return manager;
    }

    /** The parent reached a state (Fragment.CREATED ... Fragment.RESUMED, or back down): its nested screens follow. */
    public static void moveTo(FragmentManager manager, int state) {
        FragmentManagerImpl impl = (FragmentManagerImpl) manager;
        if (state >= Fragment.CREATED && impl.mCurState < Fragment.CREATED) impl.dispatchCreate();
        if (state >= Fragment.ACTIVITY_CREATED && impl.mCurState < Fragment.ACTIVITY_CREATED) impl.dispatchActivityCreated();
        if (state >= Fragment.STARTED) {
            impl.execPendingActions();
            if (impl.mCurState < Fragment.STARTED) impl.dispatchStart();
        }
        if (state >= Fragment.RESUMED && impl.mCurState < Fragment.RESUMED) impl.dispatchResume();
        if (state < Fragment.RESUMED && impl.mCurState >= Fragment.RESUMED) impl.dispatchPause();
        if (state < Fragment.STARTED && impl.mCurState >= Fragment.STARTED) impl.dispatchStop();
        if (state < Fragment.ACTIVITY_CREATED && impl.mCurState >= Fragment.ACTIVITY_CREATED) impl.dispatchReallyStop();
        if (state < Fragment.CREATED && impl.mCurState >= Fragment.CREATED) impl.dispatchDestroy();
    }
}
