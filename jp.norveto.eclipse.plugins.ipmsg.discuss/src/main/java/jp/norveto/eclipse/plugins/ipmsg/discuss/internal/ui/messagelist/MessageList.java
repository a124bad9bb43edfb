package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Message;

import org.eclipse.core.runtime.ListenerList;

/**
 * Message リストのためのクラス。
 */
public class MessageList {

	/**
	 * メッセージリスト
	 */
	private List messageList = new LinkedList();

	/**
	 * リスナリスト
	 */
	private ListenerList listenerList = new ListenerList();

	/**
	 * イベントリスナーを追加します。
	 * @param listener {@link MessageListener}
	 */
	public void addMessageListener(MessageListener listener) {
		listenerList.add(listener);
	}

	/**
	 * イベントリスナーを削除します。
	 * @param listener {@link MessageListener}
	 */
	public void removeMessageListener(MessageListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * メッセージを追加し、リスナーへ通知します。
	 * @param message
	 */
	public void add(Message message) {
		// The message is stored before listeners run, so a listener that calls getMessageList
		// already sees it.
		messageList.add(message);
		// The loop runs over the listener array taken at this point, so listeners added or removed
		// during a callback do not change this round of calls.
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			MessageListener l = (MessageListener)listeners[i];
			l.messageReceived(message);
		}
	}

	/**
	 * メッセージのイミュータブルリストを取得します。
	 * @return イミュータブルな、{@link Message} のリスト
	 */
	public List getMessageList() {
		// This is a read-only view of the live list, not a copy. Later add and clear show through
		// it, and changing it throws UnsupportedOperationException.
		return Collections.unmodifiableList(messageList);
	}

	/**
	 * すべてのメッセージを削除します。
	 */
	public void clear() {
		messageList.clear();
	}

	/**
	 * メッセージの既読処理。
	 * @param packetNumber パケット No.
	 * @param type type
	 */
	public void read(long packetNumber, int type) {
		// Only the first message matching both packet number and type is marked. If none matches,
		// nothing changes and no listener is called.
		Message message = getMessage(packetNumber, type);
		if (message != null) {
			message.setUnRead(false);
			Object[] listeners = listenerList.getListeners();
			for (int i = 0; i < listeners.length; i++) {
				MessageListener l = (MessageListener)listeners[i];
				l.messageRead(message);
			}
		}
	}

	/**
	 * 指定した packetNumber と type を持つメッセージを取得します。
	 * @param packetNumber パケット No.
	 * @param type type
	 * @return {@link Message}
	 */
	private Message getMessage(long packetNumber, int type) {
		// This is a linear scan from the oldest message, so among equal packet number and type
		// pairs only the first is ever found.
		Iterator iter = messageList.iterator();
		while (iter.hasNext()) {
			Message message = (Message)iter.next();
			if (message.getPacketNumber() == packetNumber && message.getType() == type) {
				return message;
			}
		}
		return null;
	}
}
