/*
 * Turns network events from IPMessengerCore into entries in the view's MessageList. A received
 * message becomes a Message of type RECEIVE and is appended. A peer's open notice marks the
 * matching sent Message as read. The MessageList then notifies its listeners, which update the
 * message table. The member join, status and leave callbacks do nothing here, since the member
 * table follows the core MemberList through its own content provider.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import java.net.InetAddress;
import java.util.Date;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener;
import jp.norveto.eclipse.plugins.ipmsg.Member;

public class IPMessengerListenerImpl implements IPMessengerListener {

    /**
     * Owning view; each callback asks it for its MessageList.
     */
    private IPMessengerView ipMessengerView;

    public IPMessengerListenerImpl(IPMessengerView ipMessengerView) {
        this.ipMessengerView = ipMessengerView;
    }

    public void memberJoined(long packetNumber, String userName, String hostName,
            String nickName, String groupName, InetAddress hostAddress) {
    }

    public void memberStatusChanged(long packetNumber, String userName, String hostName,
            String nickName, String groupName, InetAddress hostAddress) {
    }

    public void memberLeft(long packetNumber, String userName, String hostName,
            String nickName, String groupName, InetAddress hostAddress) {
    }

    /**
     * A peer reports opening one of our messages. For example, packet number 42 marks the SEND
     * entry numbered 42 as read and leaves any RECEIVE entry with the same number untouched.
     */
    public void messageOpened(long packetNumber, String userName, String hostName,
            InetAddress hostAddress) {
        ipMessengerView.getMessageList().read(packetNumber, Message.SEND);
    }

    public void messageReceived(long packetNumber, String userName, String hostName,
            String body, boolean confirmRead, InetAddress hostAddress) {
        Message message = createMessage(packetNumber, userName, hostName, body, confirmRead, hostAddress);
        ipMessengerView.getMessageList().add(message);
    }

    private Message createMessage(long packetNumber, String userName, String hostName,
            String body, boolean confirmRead, InetAddress hostAddress) {
        Message message = new Message();
        // A sender already in the member list is reused, so a reply can reselect it in the member
        // table. An unknown sender gets a detached Member built from the packet fields, and that
        // Member is not added to the member list.
        Member member = IPMessengerCore.getMemberList().getMember(userName, hostName);
        if (member == null) {
            member = new Member();
            member.setUserName(userName);
            member.setHostName(hostName);
            member.setHostAddress(hostAddress);
        }
        message.setPacketNumber(packetNumber);
        message.setSender(member);
        message.setBody(body);
        // The timestamp is the local time of receipt, not a time carried by the packet.
        message.setDate(new Date());
        message.setUnRead(true);
        message.setType(Message.RECEIVE);
        message.setConfirmRead(confirmRead);
        return message;
    }

}
