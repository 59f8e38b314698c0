/* Stand-in for play-services' OnCompleteListener. */
package k1;

public interface OnCompleteListener {
    void onComplete(o_2 task);
}
