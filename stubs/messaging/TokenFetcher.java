/* Stand-in for Firebase messaging's token fetch. */
package messaging;

public interface TokenFetcher {
    Object fetch() throws Exception;
}
