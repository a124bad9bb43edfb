/*
 * Turns IP messenger callbacks into Message objects for the discuss view. A received packet
 * becomes a RECEIVE message whose sender is looked up in the core member list and whose body is
 * scanned for ${discuss.…} command markers; the text with the markers removed is kept alongside
 * the raw body. The finished message is handed to DiscussView.dispatchMessage. An open notice is
 * passed to the view's general message list by packet number with Message.SEND, and member join,
 * status and leave events are ignored.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener;
import jp.norveto.eclipse.plugins.ipmsg.Member;

/**
 * IP messengerからのイベントを捕まえるクラス。
 * 
 */
public class IPMessengerListenerImpl implements IPMessengerListener {

    /**
     * View that receives every parsed message and whose general message list is updated on open
     * notices; set once in the constructor.
     */
    private DiscussView discussView;

    public IPMessengerListenerImpl(DiscussView discussView) {
        this.discussView = discussView;
    }

    public void messageReceived(
            long packetNumber,
            String userName,
            String hostName,
            String body,
            boolean confirmRead,
            InetAddress hostAddress) 
    {
        Message message = createMessage(
                packetNumber, userName, hostName, body, confirmRead, hostAddress);
        
        // The message is complete, including its parsed command list and stripped body, before the
        // view sees it.
        discussView.dispatchMessage(message);
    }

    public void messageOpened(
            long packetNumber,
            String userName,
            String hostName,
            InetAddress hostAddress) 
    {
        // MessageReceivedのときと同じ パケット番号で呼ばれるはずなので
        // それにより、一般の受信メッセージの未読状態を
        // 既読とする
        discussView.getGeneralMessageList().read(packetNumber, Message.SEND);
    }
    
    public void memberJoined(
            long packetNumber,
            String userName,
            String hostName,
            String nickName,
            String groupName,
            InetAddress hostAddress) 
    {
        // 何もしない
    }

    public void memberStatusChanged(
            long packetNumber,
            String userName,
            String hostName,
            String nickName,
            String groupName,
            InetAddress hostAddress) 
    {
        // 何もしない
    }

    public void memberLeft(
            long packetNumber,
            String userName,
            String hostName,
            String nickName,
            String groupName,
            InetAddress hostAddress) 
    {
        // 何もしない
    }

    /**
     * Builds a RECEIVE message stamped with the local receive time and marked unread. The body is
     * kept both raw and with its commands stripped, and the parsed commands go into the command
     * list.
     */
    private Message createMessage(long packetNumber, String userName, String hostName,
            String messageBody, boolean confirmOpen, InetAddress hostAddress) {
        Message message = new Message();

        // 受信時には、MemberListには登録されているはずだが
        // 何か異常があって、そうなっていない場合に備えて
        // userName, hostNameからの情報も補完的に利用する
        Member member = IPMessengerCore.getMemberList().getMember(userName, hostName);
        // MemberListに登録されていない状態なら、新しく作る
        if (member == null) {
            // This fallback Member is built only from the packet's user, host and address; this
            // code does not add it to the member list, and its nickname and group are not set
            // here.
            member = new Member();
            member.setUserName(userName);
            member.setHostName(hostName);
            member.setHostAddress(hostAddress);
        }
        message.setPacketNumber(packetNumber);
        message.setSender(member);
        message.setBody(messageBody);
        // The date is the time this listener ran, not a time taken from the packet.
        message.setDate(new Date());
        message.setUnRead(true);
        message.setType(Message.RECEIVE);
        message.setConfirmRead(confirmOpen);
        
        // 会議コマンドの解析
        List discussionCommandList = getDiscussionCommandList(messageBody);
        message.setDiscussionCommandList(discussionCommandList);
        // コマンドを取り除いたメッセージ本文を設定
        message.setBodyWithoutCommands(getBodyWithoutCommands(messageBody));
        
        return message;
    }

    private String getBodyWithoutCommands(String messageBody) {
        // This pattern must stay identical to the one in getDiscussionCommandList, or commands
        // would be parsed but left in the text, or removed without being parsed. Each attribute
        // value needs at least one character, so ${discuss.open title=""} is neither parsed nor
        // removed.
        String regexp = "\\$\\{discuss\\.(open|close|send|code)( [a-z]+=\"[^\"]+\")*\\}";
        Pattern ptnBody = Pattern.compile(regexp);
        Matcher matcherBody = ptnBody.matcher(messageBody);
        // Every marker is removed, then trailing '\n' characters are stripped one by one:
        // "hi\n${discuss.close}\n" becomes "hi\n\n" and then "hi". Only '\n' is stripped, so a
        // trailing "\r" stays.
        String result = matcherBody.replaceAll("");
        
        // 末尾に改行があったら取り除く
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        
        return result;
    }

    /**
     * Returns one DiscussionCommand per marker, in the order they appear in the body; a body with
     * no markers gives an empty list, never null.
     */
    private List getDiscussionCommandList(String messageBody) {
        List result = new ArrayList();
        
        String regexp = "\\$\\{discuss\\.(open|close|send|code)( [a-z]+=\"[^\"]+\")*\\}";
        Pattern ptnBody = Pattern.compile(regexp);
        Matcher matcherBody = ptnBody.matcher(messageBody);
        while (matcherBody.find()) {
            String sequence = 
                messageBody.substring(matcherBody.start(), matcherBody.end());
            // 属性がないコマンドは末尾の'}'までをコマンド名とする
            int commandEnd = sequence.indexOf(' ');
            if (commandEnd == -1) {
                commandEnd = sequence.length() - 1;
            }
            // Skipping the two-character "${" prefix, "${discuss.open}" (length 15, no space)
            // gives commandEnd 14 and the name "discuss.open". With attributes, the first space
            // ends the name the same way.
            String command = sequence.substring(2, commandEnd);
            
            // Attributes are searched within the matched marker only; the command name contains no
            // '=', so it cannot match.
            Pattern ptnAttr = Pattern.compile("[a-z]+=\"[^\"]+\"");
            Matcher matcherAttr = ptnAttr.matcher(sequence);
            
            Map attributeMap = new HashMap();
            while (matcherAttr.find()) {
                String attr = 
                    sequence.substring(matcherAttr.start(), matcherAttr.end());
                String name = attr.substring(0, attr.indexOf('='));
                // Skips the '=' and the opening quote, then drops the closing quote. For
                // title="abc", '=' is at 5, so the value is substring(7, 10), i.e. "abc". A quote
                // inside a value comes as &quot;.
                String value = attr.substring(attr.indexOf('=') + 2, attr.length() - 1).replace("&quot;", "\"");
                // A repeated attribute name keeps its last value, since a later put replaces the
                // earlier one.
                attributeMap.put(name, value);
            }
            
            DiscussionCommand discussionCommand = 
                new DiscussionCommand(command, attributeMap);
            result.add(discussionCommand);
        }
        
        return result;
    }

}
