// Stand-in for the old Kafka 0.7 message class (not served by any registry): one payload.
package kafka.message;

public class Message {
    private final byte[] payload;

    public Message(byte[] bytes) {
        this.payload = bytes;
    }

    public byte[] payload() {
        return payload;
    }

    public int size() {
        return payload.length;
    }
}
