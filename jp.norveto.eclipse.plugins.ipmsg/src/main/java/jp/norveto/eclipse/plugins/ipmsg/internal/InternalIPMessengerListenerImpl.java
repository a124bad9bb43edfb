/*
 * Keeps the plugin's shared member list in step with engine events and ignores message events. It
 * is registered by the plugin's start method and reaches the list through the IPMessengerPlugin
 * singleton, so it must not run before the plugin is constructed. A join adds a Member built from
 * the event fields, a leave removes a Member built the same way, and a status change is handled
 * exactly like a join.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.net.InetAddress;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener;
import jp.norveto.eclipse.plugins.ipmsg.Member;

class InternalIPMessengerListenerImpl implements IPMessengerListener {

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener#messageReceived(long, java.lang.String, java.lang.String, java.lang.String, boolean, java.net.InetAddress)
	 */
	public void messageReceived(long packetNumber, String userName,
			String hostName, String message, boolean confirmRead,
			InetAddress hostAddress) {

		// NOP
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener#messageOpened(long, java.lang.String, java.lang.String, java.net.InetAddress)
	 */
	public void messageOpened(long packetNumber, String userName,
			String hostName, InetAddress hostAddress) {

		// NOP
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener#memberJoined(long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.net.InetAddress)
	 */
	public void memberJoined(long packetNumber, String userName,
			String hostName, String nickName, String groupName,
			InetAddress hostAddress) {

		// A new Member is built per event and the packet number is not kept; how a repeated join
		// or a status change affects an existing entry is decided by MemberListImpl.add.
		Member member = createMember(userName, hostName, nickName, groupName, hostAddress);
		IPMessengerPlugin.getInstance().getMemberListImpl().add(member);
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener#memberLeft(long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.net.InetAddress)
	 */
	public void memberLeft(long packetNumber, String userName,
			String hostName, String nickName, String groupName,
			InetAddress hostAddress) {

		// Removal passes a freshly built Member with the same five fields used on join, not the
		// instance stored earlier.
		Member member = createMember(userName, hostName, nickName, groupName, hostAddress);
		IPMessengerPlugin.getInstance().getMemberListImpl().remove(member);
	}

	/**
	 * @see jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener#memberStatusChanged(long, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.net.InetAddress)
	 */
	public void memberStatusChanged(long packetNumber, String userName,
			String hostName, String nickName, String groupName,
			InetAddress hostAddress) {

		// A status change carries the same fields as a join, so it is handled by adding the member
		// again.
		memberJoined(packetNumber, userName, hostName, nickName, groupName, hostAddress);
	}

	private Member createMember(String userName, String hostName,
			String nickName, String groupName, InetAddress hostAddress) {

		Member member = new Member();
		member.setUserName(userName);
		member.setHostName(hostName);
		member.setNickName(nickName);
		member.setGroupName(groupName);
		member.setHostAddress(hostAddress);
		return member;
	}
}
