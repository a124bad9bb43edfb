/*
 * Feeds the message table from a MessageList and keeps the table in step with it. The provider
 * subscribes to the viewer's input list. It appends and scrolls to each new message and refreshes
 * the row of a message marked read, with every update run on the display thread.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class MessageListContentProvider implements IStructuredContentProvider,
        MessageListener {

    private TableViewer tableViewer;

    public Object[] getElements(Object inputElement) {
        // A snapshot of the messages in insertion order, taken when the viewer asks, for example
        // on setInput.
        return ((MessageList)inputElement).getMessageList().toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // The viewer is remembered so that later message events know which table to update.
        tableViewer = (TableViewer) viewer;
        if (oldInput != null) {
            ((MessageList) oldInput).removeMessageListener(this);
        }
        if (newInput != null) {
            ((MessageList) newInput).addMessageListener(this);
        }
    }

    public void messageReceived(final Message message) {
        if (tableViewer != null) {
            final Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed()) {
                // syncExec runs the update on the display thread, and the caller of
                // MessageList.add waits until the row exists. Events are dropped once the table
                // control is disposed.
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        tableViewer.add(message);
                        // The new row is scrolled into view so the latest message is visible.
                        tableViewer.reveal(message);
                    }
                });
            }
        }
    }

    public void messageRead(final Message message) {
        if (tableViewer != null) {
            final Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed()) {
                control.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        // Refreshing this one element re-reads its labels so the unread column
                        // changes without rebuilding the table.
                        tableViewer.refresh(message);
                    }
                });
            }
        }
    }

}
