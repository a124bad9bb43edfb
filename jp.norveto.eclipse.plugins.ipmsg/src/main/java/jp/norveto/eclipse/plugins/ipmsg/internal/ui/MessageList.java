/*
 * Keeps the messages of one view in arrival order and tells registered MessageListener instances
 * when a message is added or marked read. The view's send and open paths and the core callback
 * handler all go through add and read, so every viewer bound to the list sees each change.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

public class MessageList {

    private List messageList = new LinkedList();

    private ListenerList listenerList = new ListenerList();

    public void addMessageListener(MessageListener listener) {
        listenerList.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listenerList.remove(listener);
    }

    public void add(Message message) {
        messageList.add(message);
        // getListeners returns a snapshot array, so a listener added or removed during
        // notification does not disturb this loop.
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            ((MessageListener) listeners[i]).messageReceived(message);
        }
    }

    public List getMessageList() {
        // The returned view is read-only but live, so later adds appear in it.
        return Collections.unmodifiableList(messageList);
    }

    public void clear() {
        messageList.clear();
    }

    /**
     * Marks the first message matching both the packet number and the type as read and notifies
     * listeners. A pair with no match is ignored without notifying.
     */
    public void read(long packetNumber, int type) {
        Message message = getMessage(packetNumber, type);
        if (message != null) {
            message.setUnRead(false);
            Object[] listeners = listenerList.getListeners();
            for (int i = 0; i < listeners.length; i++) {
                ((MessageListener) listeners[i]).messageRead(message);
            }
        }
    }

    private Message getMessage(long packetNumber, int type) {
        Iterator iter = messageList.iterator();
        while (iter.hasNext()) {
            Message message = (Message) iter.next();
            // Matching on both fields keeps a sent and a received message with the same packet
            // number apart. Among duplicates, the earliest added message wins.
            if (message.getPacketNumber() == packetNumber &&
                    message.getType() == type) {
                return message;
            }
        }
        return null;
    }
}
