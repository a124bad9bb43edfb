package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.util.Date;
import java.util.List;

import jp.norveto.eclipse.plugins.ipmsg.Member;

/**
 * ユーザが送信、受信するメッセージを表すデータモデルクラス。
 * 
 */
public class Message {

    /** 送信メッセージを表す定数。 */
    public static final int SEND = 0;
    /** 受信メッセージを表す定数。 */
    public static final int RECEIVE = 1;

    /** IP messengerのパケット番号。 */
    private long packetNumber;
    /** メッセージの種別(SEND or RECEIVE)。 */
    private int type;
    /** 送信者を表すデータモデル。 */
    private Member sender;
    /** メッセージ本文。 */
    private String body;
    /** 送信、受信日時。 */
    private Date date;
    /** 受信メッセージで、ユーザが読んだかどうか。 */
    private boolean unRead;
    /** 開封通知要求。 */
    private boolean confirmRead;
    /** 会議コマンドリスト。 */
    private List discussionCommandList;
    /** bodyの中に含まれる、会議用のコマンド文字列を取り除いた文字列。 */
    private String bodyWithoutCommands;

    /**
     * bodyを返す。
     * 
     * @return body
     */
    public String getBody() {
        // The raw body, still holding any ${discuss...} command strings. Use
        // getBodyWithoutCommands for display text.
        return body;
    }

    /**
     * body を設定する。
     * 
     * @param body
     *            body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * senderを返す。
     * 
     * @return sender
     */
    public Member getSender() {
        return sender;
    }

    /**
     * sender を設定する。
     * 
     * @param sender
     *            sender
     */
    public void setSender(Member sender) {
        this.sender = sender;
    }

    /**
     * dateを返す。
     * 
     * @return date
     */
    public Date getDate() {
        return date;
    }

    /**
     * date を設定する。
     * 
     * @param date
     *            date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * unReadを返す。
     * 
     * @return unRead
     */
    public boolean isUnRead() {
        // Only meaningful for RECEIVE messages. The listener sets it true on arrival.
        return unRead;
    }

    /**
     * unRead を設定する。
     * 
     * @param unRead
     *            unRead
     */
    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }


    /**
     * typeを返す。
     * 
     * @return type
     */
    public int getType() {
        return type;
    }
    /**
     * type を設定する。
     * 
     * @param type
     *            type
     */
    public void setType(int type) {
        // The value is not checked. Callers are expected to pass SEND or RECEIVE.
        this.type = type;
    }

    /**
     * packetNumberを返す。
     * 
     * @return packetNumber
     */
    public long getPacketNumber() {
        // For received messages, this number links the message to a later open notification.
        return packetNumber;
    }

    /**
     * packetNumber を設定する。
     * 
     * @param packetNumber
     *            packetNumber
     */
    public void setPacketNumber(long packetNumber) {
        this.packetNumber = packetNumber;
    }

    /**
     * 開封確認要求かどうかを返す。
     * 
     * @return confirmRead
     */
    public boolean isConfirmRead() {
        // Set from the sender's request for an open notice when the message is received.
        return confirmRead;
    }

    /**
     * 開封確認要求かどうかを設定する。
     * 
     * @param confirmRead
     *            confirmRead
     */
    public void setConfirmRead(boolean confirmRead) {
        this.confirmRead = confirmRead;
    }

    /**
     * discussionCommandListを返す。
     * 
     * @return discussionCommandList
     */
    public List getDiscussionCommandList() {
        // Returns the stored list itself, so changes made by a caller show up in this message.
        return discussionCommandList;
    }

    /**
     * discussionCommandList を設定する。
     * 
     * @param discussionCommandList
     *            discussionCommandList
     */
    public void setDiscussionCommandList(List discussionCommandList) {
        this.discussionCommandList = discussionCommandList;
    }

    /**
     * bodyWithoutCommandsを返す。
     * 
     * @return bodyWithoutCommands
     */
    public String getBodyWithoutCommands() {
        // For received messages this is the body with command strings removed and trailing
        // newlines dropped. It is null until set.
        return bodyWithoutCommands;
    }

    /**
     * bodyWithoutCommands を設定する。
     * 
     * @param bodyWithoutCommands
     *            bodyWithoutCommands
     */
    public void setBodyWithoutCommands(String bodyWithoutCommands) {
        this.bodyWithoutCommands = bodyWithoutCommands;
    }

}
