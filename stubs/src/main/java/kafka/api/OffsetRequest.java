// Stand-in for the old Kafka 0.7 offset request constants (not served by any registry).
package kafka.api;

public class OffsetRequest {
    /** Asks for the latest offset of a partition. */
    public static long LATEST_TIME() {
        return -1L;
    }

    /** Asks for the earliest offset of a partition. */
    public static long EARLIEST_TIME() {
        return -2L;
    }
}
