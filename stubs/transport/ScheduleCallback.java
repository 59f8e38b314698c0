/* Stand-in for Firebase transport's TransportScheduleCallback: told the outcome of a schedule. */
package transport;

public interface ScheduleCallback {
    void onSchedule(Exception failure);
}
