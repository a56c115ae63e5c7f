// Stand-in for the Android Support Library's DefaultItemAnimator (not served by any registry here): changes show at once.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
