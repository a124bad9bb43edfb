package jp.norveto.eclipse.plugins.ipmsg;

import java.net.InetAddress;

/**
 * Listener class of IPMessenger.
 * 
 */
public interface IPMessengerListener {

	/**
	 * Notifications of received messages.
	 * 
	 * @param packetNumber the packete number of received message.
	 * @param userName the user name of received message.
	 * @param hostName the host name of received message.
	 * @param message the message body. 
	 * @param secret received message has the secret mode.
	 * @param hostAddress the host address of received message.
	 */
	public void messageReceived(
		long packetNumber,
		String userName,
		String hostName,
		String message,
		boolean secret,
		InetAddress hostAddress
	);

	/**
	 * Notifications of opened messages.
	 * 
	 * @param packetNumber the packete number of opened message.
	 * @param userName the user name of received message.
	 * @param hostName the host name of received message.
	 * @param hostAddress the host address of received message.
	 */
	public void messageOpened(
		long packetNumber,
		String userName,
		String hostName,
		InetAddress hostAddress
	);
	
	/**
	 * Notifications of joined messages.
	 * 
	 * @param packetNumber the packete number of joined message.
	 * @param userName the user name of received message.
	 * @param hostName the host name of received message.
	 * @param nickName the nick name of received message.
	 * @param groupName the group name of received message.
	 * @param hostAddress the host address of received message.
	 */
	public void memberJoined(
		long packetNumber,
		String userName,
		String hostName,
		String nickName,
		String groupName,
		InetAddress hostAddress
	);
	
	/**
	 * Notifications of status changed messages.
	 * 
	 * @param packetNumber the packete number of status changed message.
	 * @param userName the user name of received message.
	 * @param hostName the host name of received message.
	 * @param nickName the nick name of received message.
	 * @param groupName the group name of received message.
	 * @param hostAddress the host address of received message.
	 */
	public void memberStatusChanged(
		long packetNumber,
		String userName,
		String hostName,
		String nickName,
		String groupName,
		InetAddress hostAddress
	);

	/**
	 * Notifications of left messages.
	 * 
	 * @param packetNumber the packete number of left message.
	 * @param userName the user name of received message.
	 * @param hostName the host name of received message.
	 * @param nickName the nick name of received message.
	 * @param groupName the group name of received message.
	 * @param hostAddress the host address of received message.
	 */
	public void memberLeft(
		long packetNumber,
		String userName,
		String hostName,
		String nickName,
		String groupName,
		InetAddress hostAddress
	);
}
