package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.util.Gadget;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.ListenerList;

/**
 * IPMessengerProtocol format:
 * 
 * <pre>
 * Pack Version : Packet No :Pack UserName :Pack Hostname :Pack Command no : Add.Information
 * Ex)
 *     1:123456789:someuser:SomeHost:32:message
 *     
 *     This determine version of IPMessenger Protocol. In case version changed. 
 * </pre>
 * 
 * Communicate between with each other clients, some of commands.
 * Each command do processing when receiving packet.
 */
public class IPMessengerEngine {

	/**
	 * Protocol version number.
	 */
	public static final String VERSION_NUMBER = "1";
	
	/**
	 * No branch in processMessage handles this value, so such packets are ignored.
	 */
	public static final long IPMSG_NOOPERATION = 0x00000000L;
	
	/**
	 * Entry("BR_ENTRY")
	 * Send when user starts.
	 */
	public static final long IPMSG_BR_ENTRY    = 0x00000001L;

	/**
	 * Exit("BR_EXIT") 
	 * Send when user quits.
	 */
	public static final long IPMSG_BR_EXIT     = 0x00000002L;

	/**
	 * ANSEntry("ANSENTRY")
	 * Information response when starting user find some user(Entry).
	 */
	public static final long IPMSG_ANSENTRY    = 0x00000003L;

	/**
	 * Absence("BR_ABSENCE")
	 * Is user status be away from seat? or is user other tasks?
	 * Is user locates other place ? 
	 */
	public static final long IPMSG_BR_ABSENCE  = 0x00000004L;

	/**
	 * Receive command.
	 */
	public static final long IPMSG_RECVMSG     = 0x00000021L;
	
	/**
	 * SendMessage("SENDMSG")
	 * Send when a message is sent.
	 */
	public static final long IPMSG_SENDMSG     = 0x00000020L;

	
	/**
	 * Open information("READMSG")
	 */
	public static final long IPMSG_READMSG     = 0x00000030L;
	
	
	/**
	 * Option flags live above the low byte, so they combine with a command by OR and are split off
	 * with & 0xFF. For example, 0x120 is SENDMSG with SENDCHECKOPT.
	 */
	public static final long IPMSG_SENDCHECKOPT  = 0x00000100L;
	public static final long IPMSG_SECRETOPT     = 0x00000200L;	
	public static final long IPMSG_BROADCASTOPT	 = 0x00000400L;

	
	/** Messege receiver thread.*/
	private MessageReceiveThread messageReceiveThread;
	
	/**
	 * Filled once in the constructor and written into the header of every outgoing telegram.
	 */
	private String myUserName;
	
	private String myHostName;
	
	/** COnnection. After creating socket stored here.*/
	private DatagramSocket socket;
	
	private ListenerList ipMessengerListenerList = new ListenerList();

	private long lastPacketNumber;

	/**
	 * Constructor.
	 * 
	 */
	public IPMessengerEngine()
	throws UnknownHostException {
		// This depends on the user.name system property and a local host lookup. A lookup failure
		// aborts construction with UnknownHostException.
		myUserName = System.getProperty("user.name");
		InetAddress address = InetAddress.getLocalHost();
		myHostName = address.getHostName();
	}

	/**
	 * Entering the berthing. Open the socket. 
	 * Create ans messege recreiver. Send entory. 
	 */
	public void join() throws IOException {
		// The order matters. The receive thread needs the socket, and sendBroadcast throws while
		// the socket is null, so the socket is opened first and BR_ENTRY goes out last.
		socket = new DatagramSocket(getConfiguration().getPortNumber());
		System.out.println("Socket opened.");

		messageReceiveThread = new MessageReceiveThread(this, socket);
		messageReceiveThread.start();

		sendBrEntry();
	}
	
	/**
	 * The process of leaving a berth. Send exit. 
	 * Stop messege receiver. Release the socket.
	 */
	public void leave() throws IOException {
		// BR_EXIT must go out before the socket is cleared, since sendBroadcast throws on a null
		// socket. After this, every send throws until join runs again.
		sendBrExit();
		if (messageReceiveThread != null) {
			messageReceiveThread.stopReceive();
		}
		socket = null;
	}
	
	/**
	 * Sends a message. 
	 * Asynchronous notification from receiver.
	 */
	public long sendMessage(InetAddress hostAddress, String message, boolean secret)
		throws IOException
	{
		return sendSendMsg(
			hostAddress,
			getConfiguration().getPortNumber(),
			message,
			secret
		);
	}

	/**
	 * Opening a messege. ( Confirm hi receiving it )
	 */
	public void openMessage(InetAddress hostAddress, long packetNumber)
		throws IOException
	{
		sendReadMsg(hostAddress, getConfiguration().getPortNumber(), packetNumber);
	}
	
	public void addMessengerListener(IPMessengerListener ipMessengerListener) {
		ipMessengerListenerList.add(ipMessengerListener); 
		// Events reach listeners through the plugin's notify methods, so the listener is handed on.
		IPMessengerPlugin.getInstance().addIPMessengerListener(ipMessengerListener);
	}
	
	public void removeMessengerListener(IPMessengerListener ipMessengerListener) {
		ipMessengerListenerList.remove(ipMessengerListener);
		IPMessengerPlugin.getInstance().removeIPMessengerListener(ipMessengerListener);
	}


	/**
	 * Sorts the received messages by command and executes them.
	 * 
	 */
	public void processMessage(MessagePacket messagePacket) throws IOException {
		System.out.println("Receive: " + messagePacket.toString());

		// remove attributes
		long command = messagePacket.getCommand() & 0xFF;

		// The low byte is the command; for example, 0x220 (SENDMSG with SECRETOPT) masks to 0x20.
		// Unknown commands fall through silently, and RECVMSG is accepted without action.
		if (command == IPMSG_BR_ENTRY) {
			// receive BR_ENTRY packet
			receiveBrEntry(messagePacket);

		} else if (command == IPMSG_ANSENTRY) {
			// receive ANSENTRY packet
			receiveAnsEntry(messagePacket);

		} else if (command == IPMSG_BR_EXIT) {
			// receive BR_EXIT packet
			receiveBrExit(messagePacket);

		} else if (command == IPMSG_BR_ABSENCE) {
			// receive BR_ABSENCE packet
			receiveBrAbsence(messagePacket);
		
		} else if (command == IPMSG_SENDMSG) {
			// receive SENDMSG packet
			receiveSendMsg(messagePacket);

		} else if (command == IPMSG_RECVMSG) {
			// receive RECVMSG packet

		} else if (command == IPMSG_READMSG) {
			// receive READMSG packet
			receiveReadMsg(messagePacket);
		}
	}

	/**
	 * This function will be called when packet of BR_ENTRY command was received.
	 * Notify the join of the member. Send response for the join.
	 *  
	 * @param messagePacket packet information of BR_ENTRY.
	 * @throws IOException 
	 */
	private void receiveBrEntry(MessagePacket messagePacket) throws IOException {
		// The member is reported before answering. The ANSENTRY reply goes to the sender's address
		// but on the configured port, not the sender's source port.
		notifyMemberJoined(messagePacket);

		// send ANSENTRY packet
		sendAnsEntry(messagePacket.getHostAddress(),
				getConfiguration().getPortNumber());
	}

	/**
	 * This function will be called when packet of BR_ABSENCE command was received. 
	 * 
	 * @param messagePacket packet information of BR_ABSENCE.
	 * @throws IOException 
	 */
	private void receiveBrAbsence(MessagePacket messagePacket) throws IOException {
		notifyMemberStatusChanged(messagePacket);
	}

	private void receiveReadMsg(MessagePacket messagePacket) {
		String additionalPart = messagePacket.getAdditionalPart();
		// Delete null character if it exists in end of the string
		if (additionalPart.endsWith("\0")) {
			// Only one trailing NUL is dropped. An empty or non-numeric remainder makes parseLong
			// throw, and the packet is dropped.
			additionalPart = additionalPart.substring(0,
					additionalPart.length() - 1);
		}
		
		long packetNumber;
		try {
			packetNumber = Long.parseLong(additionalPart);
		} catch (NumberFormatException e) {
			System.out.println("Ignored READMSG with invalid packet number.");
			return;
		}
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.notifyMessageOpened(
			packetNumber,
			messagePacket.getUserName(),
			messagePacket.getHostName(),
			messagePacket.getHostAddress()
		);
	}

	/**
	 * This function will be called when packet of ANSENTRY command was received.
	 * 
	 * @param messagePacket packet information of ANSENTRY.
	 */
	private void receiveAnsEntry(MessagePacket messagePacket) {
		notifyMemberJoined(messagePacket);
	}

	private void notifyMemberJoined(MessagePacket messagePacket) {
		// obtain nickname and groupname
		String additionalPart = messagePacket.getAdditionalPart();
		// Both BR_ENTRY and ANSENTRY carry nick\0group\0, so both are reported here as a join.
		String nickName = getNickNameInAdditionalPart(additionalPart);
		String groupName = getGroupNameInAdditionalPart(additionalPart);

		InetAddress hostAddress = messagePacket.getHostAddress();
		
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.notifyMemberJoined(
			messagePacket.getPacketNumber(),
			messagePacket.getUserName(),
			messagePacket.getHostName(),
			nickName,
			groupName,
			hostAddress
		);
	}

	private void notifyMemberStatusChanged(MessagePacket messagePacket) {
		// obtain nickname and groupname
		String additionalPart = messagePacket.getAdditionalPart();
		String nickName = getNickNameInAdditionalPart(additionalPart);
		String groupName = getGroupNameInAdditionalPart(additionalPart);

		InetAddress hostAddress = messagePacket.getHostAddress();
		
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.notifyMemberStatusChanged(
			messagePacket.getPacketNumber(),
			messagePacket.getUserName(),
			messagePacket.getHostName(),
			nickName,
			groupName,
			hostAddress
		);
	}
	
	/**
	 * This function will be called when packet of BR_EXIT command was received.
	 * 
	 * @param messagePacket packet information of BR_EXIT.
	 */
	private void receiveBrExit(MessagePacket messagePacket) {
		// obtain nickname and groupname
		String additionalPart = messagePacket.getAdditionalPart();
		// A BR_EXIT sent by this engine carries only "\0", which parses to empty nick and group
		// names.
		String nickName = getNickNameInAdditionalPart(additionalPart);
		String groupName = getGroupNameInAdditionalPart(additionalPart);
		
		InetAddress hostAddress = messagePacket.getHostAddress();
		
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.notifyMemberLeft(
			messagePacket.getPacketNumber(),
			messagePacket.getUserName(),
			messagePacket.getHostName(),
			nickName,
			groupName,
			hostAddress
		);
	}
	
	/**
	 * This function will be called when packet of SENDMSG command was received.
	 * We do to process the(notification of the received messages),
	 * if it needs(send of confirmation). 
	 * 
	 * @param messagePacket packet information of SENDMSG.
	 * @throws IOException 
	 */
	private void receiveSendMsg(MessagePacket messagePacket) throws IOException {
		String additionalPart = messagePacket.getAdditionalPart();
		// Every NUL is removed, not just the terminator, and LF becomes the platform line
		// separator. So "a\nb\0" becomes a, separator, b.
		String message = StringUtils.replace(additionalPart, "\0", "");
		message = StringUtils.replace(
			message,
			"\n",
			System.getProperty("line.separator")
		);

		// ~0xFFL keeps only the option bits. For example, 0x320 gives 0x300, so secret is true.
		long commandOption = messagePacket.getCommand() & ~0xFFL;
		boolean secret = (commandOption & IPMSG_SECRETOPT) == IPMSG_SECRETOPT;

		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		// The message is logged and listeners are notified before any RECVMSG reply, so an
		// exception from either skips the reply.
		ipMessengerPlugin.writeLog(
			false,
			messagePacket.getUserName(),
			messagePacket.getHostName(),
			messagePacket.getHostAddress(),
			messagePacket.getDate(),
			message,
			secret
		);

		ipMessengerPlugin.notifyMessageReceived(
			messagePacket.getPacketNumber(),
			messagePacket.getUserName(),
			messagePacket.getHostName(),
			message,
			secret,
			messagePacket.getHostAddress()
		);
		
		// SEND RECV MESSAGE
		if ((commandOption & IPMSG_SENDCHECKOPT) == IPMSG_SENDCHECKOPT) {
			// Acknowledge only when the sender asked for it. sendSendMsg here never sets
			// SENDCHECKOPT itself.
			sendRecvMsg(
				messagePacket.getPacketNumber(),
				messagePacket.getHostAddress(),
				getConfiguration().getPortNumber()
			);
		}
	}

	
	/**
	 * Send boradcast of BR_ENTRY.
	 * 
	 * @throws IOException
	 */
	private void sendBrEntry() throws IOException {
		String additionalPart = createAdditionalPartWithNickNameAndGroupName();
		sendBroadcast(IPMSG_BR_ENTRY, additionalPart);
	}

	/**
	 * Send a response for BR_ENTRY.
	 * 
	 * @param targetHostAddress target host.
	 * @param targetPort target port.
	 * @throws IOException
	 */
	private void sendAnsEntry(InetAddress targetHostAddress, int targetPort) throws IOException {
		String additionalPart = createAdditionalPartWithNickNameAndGroupName();
		sendTelegram(IPMSG_ANSENTRY, additionalPart, targetHostAddress, targetPort);
	}

	/**
	 * SEND SENDMSG packet
	 * @throws IOException
	 */
	private long sendSendMsg(
		InetAddress targetHostAddress,
		int targetPort,
		String message,
		boolean secret
	) throws IOException {
		MemberList memberList = IPMessengerCore.getMemberList();
		// Hosts not in the member list get nothing. No packet is sent, nothing is logged, and 0 is
		// returned.
		Member targetMember = memberList.getMember(targetHostAddress);
		if (targetMember != null) {
			// CRLF must be replaced before a lone CR; otherwise "a\r\nb" would turn into "a\n\nb".
			message = StringUtils.replace(message, "\r\n", "\n");
			message = StringUtils.replace(message, "\r",   "\n");
			String additionalPart = message + "\0";
			long command = IPMSG_SENDMSG;
			// procedure for secret 
			if (secret) {
				command |= IPMSG_SECRETOPT;
			}

			// Logging follows the send, so a send that throws leaves no log entry.
			long packetNumber = sendTelegram(command, additionalPart, targetHostAddress, targetPort);

			IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
			ipMessengerPlugin.writeLog(
				true,
				targetMember.getUserName(),
				targetMember.getHostName(),
				targetHostAddress,
				new Date(),
				message,
				secret
			);
			return packetNumber;
		} else {
			return 0L;
		}
	}

	/**
	 * Send broadcast of BR_EXIT.
	 * 
	 * @throws IOException
	 */
	private void sendBrExit() throws IOException {
		sendBroadcast(IPMSG_BR_EXIT, "\0");
	}

	/**
	 * Send RECVMSG packet.
	 * 
	 * @param packetNumber
	 * @param targetHostAddress
	 * @throws IOException
	 */
	private void sendRecvMsg(
		long packetNumber,
		InetAddress targetHostAddress,
		int targetPort
	) throws IOException {
		// RECVMSG and READMSG both carry the referenced packet number as decimal text ending in
		// NUL, for example "123\0".
		String additionalPart = String.valueOf(packetNumber) + "\0";
		sendTelegram(IPMSG_RECVMSG, additionalPart, targetHostAddress, targetPort);
	}
	
	/**
	 * Send a notification of opening messages.
	 * 
	 * @param targetHostAddress target host.
	 * @param targetPort target port.
	 * @param packetNumber packet number of opening message.
	 * @throws IOException
	 */
	private void sendReadMsg(
		InetAddress targetHostAddress,
		int targetPort,
		long packetNumber
	) throws IOException {
		String additionalPart = String.valueOf(packetNumber) + "\0";
		sendTelegram(IPMSG_READMSG, additionalPart, targetHostAddress, targetPort);
	}

	/**
	 * SEND BR_ABSENCE to broadcast
	 * @throws IOException
	 */
	void sendBrAbsence() throws IOException {
		String additionalPart = createAdditionalPartWithNickNameAndGroupName();
		sendBroadcast(IPMSG_BR_ABSENCE, additionalPart);
	}	

	/**
	 * SEND IP MESSAGE
	 * @param command
	 * @param additionalPart
	 * @param targetHostAddress
	 * @param targetPort
	 * @throws IOException
	 */
	private long sendTelegram(
		long command,
		String additionalPart,
		InetAddress targetHostAddress,
		int targetPort
	) throws IOException {
		// Read once, as leave may clear the field while the receive thread replies.
		DatagramSocket socket = this.socket;
		if (socket != null) {
			// Each telegram gets its own number from the clock, and its text is encoded as MS932
			// bytes.
			long packetNumber = createPacketNumber();
			String telegram = createTelegram(
				command,
				additionalPart,
				packetNumber
			);
			byte[] telegramBytes = telegram.getBytes("MS932");
			DatagramPacket packet = new DatagramPacket(
				telegramBytes,
				telegramBytes.length,
				targetHostAddress,
				targetPort
			);

			System.out.println(
				"Send(normal): "
				+ targetHostAddress + ": "
				+ telegram
			);
			socket.send(packet);
			return packetNumber;
		} else {
			// Reached before join and after leave.
			throw new IOException("scoket is null");
		}
	}

	/**
	 * SEND IP MESSAGE to broadcast
	 * @param command
	 * @param additionalPart
	 * @throws IOException
	 */
	private void sendBroadcast(long command, String additionalPart) throws IOException {
		DatagramSocket socket = this.socket;
		if (socket != null) {
			// One packet number is shared by all addresses. getByName runs per address, so an
			// unresolvable entry throws after earlier addresses were already sent to.
			long packetNumber = createPacketNumber();
			String telegram = createTelegram(
				command,
				additionalPart,
				packetNumber
			);
			byte[] telegramBytes = telegram.getBytes("MS932");
			String[] broadcastAddresses = getConfiguration().getBroadcastAddresses();
			int targetPort = getConfiguration().getPortNumber();
			
			for (int i = 0; i < broadcastAddresses.length; i++) {
				DatagramPacket packet = new DatagramPacket(
					telegramBytes,
					telegramBytes.length,
					InetAddress.getByName(broadcastAddresses[i]),
					targetPort
				);

				System.out.println(
					"Send(broadcast): "
					+ telegram
				);
				socket.send(packet);
			}
		} else {
			throw new IOException("scoket is null");
		}
	}

	private synchronized long createPacketNumber() {
		// Seconds since the epoch, but always above the last number given, so telegrams sent within
		// the same second still get numbers of their own.
		lastPacketNumber = Math.max(lastPacketNumber + 1, new Date().getTime() / 1000);
		return lastPacketNumber;
	}


	private String createTelegram(
		long command,
		String additionalPart,
		long packetNumber
	) {
		MessagePacket messagePacket = new MessagePacket();
		messagePacket.setVersionNumber(VERSION_NUMBER);
		messagePacket.setPacketNumber(packetNumber);
		messagePacket.setUserName(myUserName);
		messagePacket.setHostName(myHostName);
		messagePacket.setCommand(command);
		messagePacket.setAdditionalPart(additionalPart);

		return messagePacket.createTelegram();
	}

	/**
	 * Nick and group give "nick\0group\0"; nick only gives "nick\0"; group only gives "\0group\0",
	 * which keeps the group as the second field; neither gives "\0".
	 */
	private String createAdditionalPartWithNickNameAndGroupName() {
		String additionalPart = "";
		String nickName = getConfiguration().getNickName();
		if (nickName != null && nickName.length() > 0) {
			additionalPart += nickName;
		}
		String groupName = getConfiguration().getGroupName();
		if (groupName != null && groupName.length() > 0) {
			additionalPart += "\0" + groupName;
		}
		additionalPart += "\0"; // NULL character
		return additionalPart;
	}

	/**
	 * This method obtains nickname from additional part. 
	 */
	private String getNickNameInAdditionalPart(String additionalPart) {
		// Returns the text up to the first NUL. It returns the whole string when there is no NUL,
		// and "" when the string starts with one.
		char[] chars = additionalPart.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != '\0') {
				sb.append(chars[i]);
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * This method obtains groupname from additional part.
	 */
	private String getGroupNameInAdditionalPart(String additionalPart) {
		// Returns the text between the first NUL and a trailing NUL. For example, "n\0g\0" gives
		// "g", while "n\0" or "n" gives "".
		int firstIndex = additionalPart.indexOf('\0');
		if (firstIndex == -1 || firstIndex == additionalPart.length() - 1) {
			/* no group name */
			return "";
		}
		if (additionalPart.charAt(additionalPart.length() - 1) == '\0') {
			// If NULL character exists at the end
			return additionalPart.substring(firstIndex + 1,
					additionalPart.length() - 1);
		}
		return additionalPart.substring(firstIndex + 1);
	}

	public IPMessengerConfig getConfiguration() {
		IPMessengerConfig ipMessengerConfig = IPMessengerPlugin
				.getInstance().getIPMessengerConfiguration();
		// One broadcast address, 255.255.255.255 unless the system property names another
		ipMessengerConfig.setBroadcastAddresses(new String[]{System.getProperty(
				"jp.norveto.eclipse.plugins.ipmsg.broadcastAddress", "255.255.255.255")});
		return ipMessengerConfig;
	}
	
	public void setConfiguration(IPMessengerConfig ipMessengerConfig) {
		// null is rejected before the plugin stores the preferences.
		Gadget.checkNull(ipMessengerConfig, "configuration");
		IPMessengerPlugin.getInstance().storePreferences(ipMessengerConfig);
	}


	/**
	 * @return the myHostName.
	 */
	public String getMyHostName() {
		return myHostName;
	}
	
	/**
	 * @return the myUserName.
	 */
	public String getMyUserName() {
		return myUserName;
	}

}
