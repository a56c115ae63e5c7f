// Stand-in for the Android Support Library's util.Pair (support-v4 r7 lacks it).
package android.support.v4.util;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
