/* Stand-in for play-services' TaskExecutors: a is the main-thread executor. */
package k1;

public final class i_2 {
    public static final f0.q_2 a = new f0.q_2();
}
