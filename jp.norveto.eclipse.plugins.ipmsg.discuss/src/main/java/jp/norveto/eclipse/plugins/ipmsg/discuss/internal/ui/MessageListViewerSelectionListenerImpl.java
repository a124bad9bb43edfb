/*
 * Opens the first selected Message of a viewer in the DiscussView; an empty selection opens
 * nothing.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * 一般メッセージ一覧で選択されたメッセージを開くリスナ。
 */
public class MessageListViewerSelectionListenerImpl implements ISelectionChangedListener {

    private DiscussView discussView;

    public MessageListViewerSelectionListenerImpl(DiscussView discussView) {
        this.discussView = discussView;
    }

    public void selectionChanged(SelectionChangedEvent event) {
        // The casts assume a structured selection whose elements are Message objects.
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        Message message = (Message) selection.getFirstElement();
        // getFirstElement is null when nothing is selected, so deselecting a row does nothing.
        if (message != null) {
            discussView.openMessage(message);
        }
    }
}
