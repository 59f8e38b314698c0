/* Stand-in for Firebase transport's Transport. */
package dispatch;

public interface EventTransport {
}
