/*
 * Callbacks from MessageList after a message is added or marked read.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

public interface MessageListener {
    void messageReceived(Message message);
    void messageRead(Message message);
}
