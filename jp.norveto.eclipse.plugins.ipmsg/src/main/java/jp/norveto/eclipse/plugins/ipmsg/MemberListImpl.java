/*
 * Keeps members in a map keyed by user name, a colon and host name, and tells each registered
 * listener of every add and remove. add first removes an equal member already stored, so listeners
 * see a leave and then a join for it. clear removes members one by one, so each gets its own leave
 * event. getMyMember looks up the key built from the names given to the two setters.
 */
package jp.norveto.eclipse.plugins.ipmsg;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;

public class MemberListImpl implements MemberList {
	
	private Map memberMap = new HashMap();
	
	private ListenerList listenerList = new ListenerList();
	
	private String myUserName;
	
	private String myHostName;
	
	public void addMemberListener(MemberListener memberListener) {
		listenerList.add(memberListener);
	}
	
	public void removeMemberListener(MemberListener memberListener) {
		listenerList.remove(memberListener);
	}
	
	public void add(Member member) {
		if (memberMap.containsValue(member)) {
			// remove old one
			remove(member);
		}
		
		// Same key getMember(String, String) builds, e.g. alice:host1.
		memberMap.put(member.getUserName() + ":" + member.getHostName(), member);
		
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((MemberListener) listeners[i]).memberJoined(member);
		}
	}
	
	public void remove(Member member) {
		memberMap.values().remove(member);

		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((MemberListener) listeners[i]).memberLeft(member);
		}
	}

	/**
	 * Concatenation writes a null name as "null", so a null argument looks up a key like "null:h1"
	 * rather than failing.
	 */
	public Member getMember(String userName, String hostName) {
		return (Member) memberMap.get(userName + ":" + hostName);
	}
	
	/* (non-Javadoc)
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#getMembers()
	 */
	public Collection getMembers() {
		// A new set, so changes to what callers receive leave the map untouched.
		return new HashSet(memberMap.values());
	}
	
	/* (non-Javadoc)
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#getMyMember()
	 */
	public Member getMyMember() {
		return getMember(myUserName, myHostName);
	}

	public void clear() {
		// Copy first, since remove changes the map's values during the loop.
		Collection values = new ArrayList(memberMap.values());
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			Member member = (Member) iter.next();
			remove(member);
		}
	}
	
	public void setMyUserName(String userName) {
		this.myUserName = userName;
	}
	
	public void setMyHostName(String hostName) {
		this.myHostName = hostName;
	}
	
	/**
	 * Linear scan: the first member with an equal address wins, and null is returned when none
	 * matches.
	 */
	public Member getMember(InetAddress address) {
		Collection values = memberMap.values();
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			Member member = (Member) iter.next();
			if (member.getHostAddress().equals(address)) {
				return member;
			}
		}
		return null;
	}
}
