/*
 * Exposes known members for lookup by user and host name, by address or as the local member, and
 * registers membership listeners.
 */
package jp.norveto.eclipse.plugins.ipmsg;

import java.net.InetAddress;
import java.util.Collection;

public interface MemberList {
	
	public void addMemberListener(MemberListener memberListener);
	
	public void removeMemberListener(MemberListener memberListener);
	
	public Member getMember(String userName, String hostName);

	public Collection getMembers();
	
	public Member getMyMember();
	
	public Member getMember(InetAddress hostAddress);
}
