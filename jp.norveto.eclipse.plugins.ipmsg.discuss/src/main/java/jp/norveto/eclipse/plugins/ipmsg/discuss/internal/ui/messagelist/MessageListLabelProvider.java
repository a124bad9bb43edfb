/*
 * Supplies the text for the four message-table columns: direction, unread mark, time of day and
 * sender name; no column has an image.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist;

import java.text.SimpleDateFormat;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.Message;
import jp.norveto.util.Gadget;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * ラベルプロバイダー。
 */
public class MessageListLabelProvider extends LabelProvider implements ITableLabelProvider {
	public String getColumnText(Object element, int columnIndex) {
		Message message = (Message)element;
		String result;
		switch(columnIndex) {
		case 0:
			// type 0 は送信メッセージ
			result = (message.getType() == Message.SEND ? "送信" : "受信");
			break;
		case 1:
			result = (message.isUnRead() ? "○" : "");
			break;
		case 2:
			// Time of day only, for example 14:05:09; the date part is dropped, and a new
			// formatter is built on each call.
			result = new SimpleDateFormat("HH:mm:ss").format(message.getDate());
			break;
		case 3:
			String senderNickName = message.getSender().getNickName();
			// Falls back to the sender's user name whenever Gadget.hasCharacter rejects the
			// nickname.
			result = Gadget.hasCharacter(senderNickName)
						? senderNickName
						: message.getSender().getUserName();
			break;
		default:
			// Any column index above 3 gets null text.
			result = null;
		}
		return result;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

}
