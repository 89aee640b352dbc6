// Stand-in for the old Kafka 0.7 message set (not served by any registry): a copied list of messages.
package kafka.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ByteBufferMessageSet implements Iterable<Message> {
    private final List<Message> messages;

    public ByteBufferMessageSet(List<Message> messages) {
        // Copied, since callers clear their list right after sending.
        this.messages = new ArrayList<Message>(messages);
    }

    @Override
    public Iterator<Message> iterator() {
        return messages.iterator();
    }
}
