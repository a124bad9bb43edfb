/*
 * Feeds a MessageList into a JFace TableViewer and keeps the table in step with it. The provider
 * registers itself as a MessageListener on whichever MessageList becomes the viewer's input. It
 * then reacts to received and read messages by updating the table on the display thread.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Message;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * メッセージリスト表示部のコンテント・プロバイダです。
 */
public class MessageListContentProvider implements IStructuredContentProvider, MessageListener {

	/**
	 * テーブルビューアです。
	 */
	private TableViewer tableViewer;

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Takes a snapshot array of the unmodifiable view, so the table starts with every message
		// the list holds when the input is set; later additions arrive through messageReceived.
		return ((MessageList)inputElement).getMessageList().toArray();
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Moves this listener from the old list to the new one, so only the current input sends
		// events here; a null old or new input just skips that side.
		this.tableViewer = (TableViewer)viewer;
		if (oldInput != null) {
			((MessageList)oldInput).removeMessageListener(this);
		}
		if (newInput != null) {
			((MessageList)newInput).addMessageListener(this);
		}
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist.MessageListener#messageReceived(jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Message)
	 */
	public void messageReceived(final Message message) {
		// Nothing can be drawn before inputChanged has stored a viewer.
		if (tableViewer == null) {
			return;
		}

		Control control = tableViewer.getControl();
		if (control != null && !control.isDisposed()) {
			// MessageList.add notifies listeners on the caller's thread, so syncExec runs the
			// table update on the UI thread and blocks the caller until it is done; reveal then
			// scrolls the new row into view. Events are dropped once the table control is
			// disposed.
			control.getDisplay().syncExec(new Runnable() {
				public void run() {
					tableViewer.add(message);
					tableViewer.reveal(message);
				}
			});
		}
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist.MessageListener#messageRead(jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Message)
	 */
	public void messageRead(final Message message) {
		if (tableViewer == null) {
			return;
		}

		Control control = tableViewer.getControl();
		if (control != null && !control.isDisposed()) {
			control.getDisplay().syncExec(new Runnable() {
				public void run() {
					// Re-queries the labels of this one row, so the unread mark in the label
					// provider's second column is cleared after setUnRead(false).
					tableViewer.refresh(message);
				}
			});
		}
	}
}
