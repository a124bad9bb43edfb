package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Message;

/**
 * メッセージが受信または既読された際に呼び出されるリスナー。
 */
public interface MessageListener {

	/**
	 * メッセージが受信された際に呼び出されます。
	 * @param message
	 */
	void messageReceived(Message message);

	/**
	 * メッセージが既読された際に呼び出されます。
	 * 該当メッセージが既読されたときの再描画に使用します。
	 * @param message 既読されたメッセージ
	 */
	void messageRead(Message message);
}
