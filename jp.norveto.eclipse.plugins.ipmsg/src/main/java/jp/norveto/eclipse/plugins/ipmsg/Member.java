/*
 * Holds one network member's names and address. Equality and hash code use only user name and host
 * name, so two records that differ in nickname, group or address count as the same member.
 */
package jp.norveto.eclipse.plugins.ipmsg;

import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * One member of the network. Two members are equal when their user name and host name are, the
 * pair MemberList keys them by.
 */
public class Member {

	private String userName;

	private String hostName;

	private String nickName;

	private String groupName;

	private InetAddress hostAddress;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public InetAddress getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(InetAddress hostAddress) {
		this.hostAddress = hostAddress;
	}

	public boolean equals(Object obj) {
		// There is no class check beyond instanceof, so a subclass instance can equal a plain
		// Member; StringUtils.equals counts two nulls as equal.
		if (!(obj instanceof Member)) {
			return false;
		}
		Member other = (Member) obj;
		return StringUtils.equals(userName, other.userName)
			&& StringUtils.equals(hostName, other.hostName);
	}

	public int hashCode() {
		// Null names become "null" in the joined string, which keeps this consistent with equals.
		return (userName + ":" + hostName).hashCode();
	}
}
