/* Stand-in for Firebase transport's SQLiteEventStore.Function. */
package store;

public interface StoreFunction {
    Object apply(Object database);
}
