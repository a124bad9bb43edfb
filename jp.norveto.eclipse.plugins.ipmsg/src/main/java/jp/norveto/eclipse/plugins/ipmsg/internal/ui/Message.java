/*
 * Holds one row of the message table: a sent or received message with its sender, body, local
 * timestamp and read state. Instances are changed in place, and viewers are refreshed through
 * MessageList.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import java.util.Date;

import jp.norveto.eclipse.plugins.ipmsg.Member;

public class Message {

    /**
     * The values of type. A packet number is only unique within one type, so the two are matched
     * together.
     */
    public static final int SEND = 0;
    public static final int RECEIVE = 1;

    private long packetNumber;
    private int type;
    /**
     * For a SEND entry this holds the recipient, not the sender.
     */
    private Member sender;
    private String body;
    private Date date;
    /**
     * For a received message, unread means not yet opened here. For a sent message, it means the
     * peer has not yet reported opening it.
     */
    private boolean unRead;
    /**
     * Set when the sender asked for an open notice once the message is read.
     */
    private boolean confirmRead;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Member getSender() {
        return sender;
    }

    public void setSender(Member sender) {
        this.sender = sender;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isUnRead() {
        return unRead;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(long packetNumber) {
        this.packetNumber = packetNumber;
    }

    public boolean isConfirmRead() {
        return confirmRead;
    }

    public void setConfirmRead(boolean confirmRead) {
        this.confirmRead = confirmRead;
    }

}
