/* Stand-in for a library's indexed callback holder. */
package dispatch;

public final class SpeechDispatcher {
    public interface Callback {
        void dispatch(int index, Object value);
    }

    public final Callback callback;

    public SpeechDispatcher(Callback callback) {
        this.callback = callback;
    }
}
