/*
 * Callback for a member list's add and remove events, each given the member.
 */
package jp.norveto.eclipse.plugins.ipmsg;

public interface MemberListener {
	
	public void memberJoined(Member member);
	
	public void memberLeft(Member member);

}
