/*
 * Keeps the current IP messenger members in a map keyed by user and host name, and tells each
 * registered listener when a member joins or leaves. Adding, removing and clearing all go through
 * the map and then notify the listeners; lookups read the map only.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.MemberListener;

import org.eclipse.core.runtime.ListenerList;

/**
 * <b>内部使用</b>
 * 
 * {@link MemberList}のデフォルト実装。
 */
public class MemberListImpl implements MemberList {
	/** メンバーマップ (キーは "ユーザ名:ホスト名") */
	private Map memberMap = new HashMap();
	private ListenerList listenerList = new ListenerList();

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#addMemberListener(jp.norveto.eclipse.plugins.ipmsg.MemberListener)
	 */
	public void addMemberListener(MemberListener listener) {
		listenerList.add(listener);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#removeMemberListener(jp.norveto.eclipse.plugins.ipmsg.MemberListener)
	 */
	public void removeMemberListener(MemberListener listener) {
		listenerList.remove(listener);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#add(jp.norveto.eclipse.plugins.ipmsg.Member)
	 */
	public void add(Member member) {
		// Re-adding a member already held fires memberLeft before memberJoined, so listeners never
		// see a duplicate join without a leave in between.
		if (memberMap.containsValue(member)) {
			remove(member);
		}
		// The key for user "user" and host "host" is "user:host", the same string getMember
		// builds. A different member with that key is replaced without any memberLeft.
		memberMap.put(member.getUserName() + ":" + member.getHostName(), member);
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((MemberListener) listeners[i]).memberJoined(member);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#remove(jp.norveto.eclipse.plugins.ipmsg.Member)
	 */
	public void remove(Member member) {
		// Removes the first entry whose value equals the member. memberLeft still fires when
		// nothing matched.
		memberMap.values().remove(member);
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((MemberListener) listeners[i]).memberLeft(member);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#getMember(java.lang.String,
	 *      java.lang.String)
	 */
	public Member getMember(String userName, String hostName) {
		return (Member) memberMap.get(userName + ":" + hostName);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#getMembers()
	 */
	public Collection getMembers() {
		// The view stays backed by the map, so it reflects later adds and removes but cannot
		// change them.
		return Collections.unmodifiableCollection(memberMap.values());
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.norveto.eclipse.plugins.ipmsg.MemberList#clear()
	 */
	public void clear() {
		// remove() はマップを変更するため、コピーに対して反復する
		Collection values = new ArrayList(memberMap.values());
		// Each removal fires its own memberLeft, one per member.
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			Member member = (Member) iter.next();
			this.remove(member);
		}
	}
}
