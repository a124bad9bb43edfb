package jp.norveto.eclipse.plugins.ipmsg;

import java.io.IOException;
import java.net.InetAddress;

import jp.norveto.eclipse.plugins.ipmsg.internal.IPMessengerPlugin;

/**
 * This class is the core of this plug-in.
 * 
 */
public class IPMessengerCore {

	/**
	 * Private constructor.
	 */
	private IPMessengerCore() {
	}

	/**
	 * Initialize IPMessenger environment.
	 * 
	 * @throws IOException
	 */
	public static void init() throws IOException {
		// Static facade: every method fetches the IPMessengerPlugin singleton anew on each call
		// and delegates to it, so nothing is cached here.
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.initIPMessenger();
	}
	
	/**
	 * Destroy IPMessenger environment.
	 * 
	 * @throws IOException
	 */
	public static void destroy() throws IOException {
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.destroyIPMessenger();
	}

	/**
	 * Send a message.
	 * 
	 * @param hostAddress the target host address.
	 * @param message send message.
	 * @param secret set secret flag.
	 * @return packet number which send message.
	 * @throws IOException
	 */
	public static long sendMessage(InetAddress hostAddress, String message, boolean secret)
		throws IOException
	{
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		// messageOpened later reports this same number when the peer opens the message.
		return ipMessengerPlugin.sendMessage(hostAddress, message, secret);
	}

	/**
	 * Open the message.
	 * 
	 * @param hostAddress the target host address.
	 * @param packetNumber the packet number of opening message.
	 * @throws IOException
	 */
	public static void openMessage(InetAddress hostAddress, long packetNumber)
		throws IOException
	{
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		// The packetNumber should be the one delivered with messageReceived. It is echoed back to
		// the sender in a READMSG packet.
		ipMessengerPlugin.openMessage(hostAddress, packetNumber);
	}
	
	/**
	 * Get member list.
	 * 
	 * @return MemberList instance.
	 */
	public static MemberList getMemberList() {
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		return ipMessengerPlugin.getMemberListImpl();
	}

	/**
	 * Add IPMessagerListener.
	 * 
	 * @param listener IPMessengerListener instance.
	 */
	public static void addIPMessengerListener(IPMessengerListener listener) {
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.addIPMessengerListener(listener);
	}
	
	/**
	 * Remove IPMessengerListener.
	 * 
	 * @param listener IPMessengerListener instance.
	 */
	public static void removeIPMessengerListener(IPMessengerListener listener) {
		IPMessengerPlugin ipMessengerPlugin = IPMessengerPlugin.getInstance();
		ipMessengerPlugin.removeIPMessengerListener(listener);
	}
}
