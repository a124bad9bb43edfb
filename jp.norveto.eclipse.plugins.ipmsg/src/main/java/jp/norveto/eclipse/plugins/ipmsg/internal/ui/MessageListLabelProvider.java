/*
 * Turns a Message into the text of five table cells: direction, unread mark, time, sender and
 * body.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import java.text.SimpleDateFormat;

import jp.norveto.util.Gadget;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Column indices must match the column order in IPMessengerView.createMessageListPart.
 */
public class MessageListLabelProvider extends LabelProvider implements
        ITableLabelProvider {

    public String getColumnText(Object element, int columnIndex) {
        // Any element that is not a Message fails this cast.
        final Message message = (Message) element;
        switch (columnIndex) {
        case 0:
            // Any type other than SEND is shown with the receive label.
            return message.getType() == Message.SEND ? "送信" : "受信";
        case 1:
            // The circle marks an unread message, and the cell is blank once it has been read.
            return message.isUnRead() ? "○" : "";
        case 2:
            // A new formatter per call, because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("HH:mm:ss").format(message.getDate());
        case 3:
            String nickName = message.getSender().getNickName();
            // When hasCharacter rejects the nickname, the cell falls back to the sender's user
            // name.
            if (Gadget.hasCharacter(nickName)) {
                return nickName;
            } else {
                return message.getSender().getUserName();
            }
        case 4:
            return message.getBody();
        // Column indices past 4 get no text.
        default:
            return null;
        }
    }

    public Image getColumnImage(Object element, int columnIndex) {
        // No column has an image.
        return null;
    }

}
