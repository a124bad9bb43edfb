/*
 * Holds one IP Messenger message as six fields in a fixed order, plus the receive time and the
 * sender address. MessagePacketFactory fills it from a received datagram. createTelegram turns the
 * six fields back into the colon-separated text, in the same order the factory reads them.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class MessagePacket {

	private String versionNumber;
	
	private long packetNumber;
	
	private String userName;

	private String hostName;
	
	/**
	 * Parsed as a long from the fifth field; toString shows only its low 8 bits.
	 */
	private long command;
	
	/**
	 * The sixth field; it may itself contain colons, because the factory splits only on the first
	 * five.
	 */
	private String additionalPart;
	
	/**
	 * The factory sets this to the time of parsing, not a time taken from the message text.
	 */
	private Date date;

	/**
	 * Taken from the datagram's source address, not from the message text.
	 */
	private InetAddress hostAddress;
	
	public MessagePacket() {
		super();
	}

	/**
	 * @return
	 */
	public String getAdditionalPart() {
		return additionalPart;
	}

	/**
	 * @param additionalPart
	 */
	public void setAdditionalPart(String additionalPart) {
		this.additionalPart = additionalPart;
	}

	/**
	 * @return
	 */
	public long getCommand() {
		return command;
	}

	/**
	 * @param command
	 */
	public void setCommand(long command) {
		this.command = command;
	}

	/**
	 * @return
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return
	 */
	public long getPacketNumber() {
		return packetNumber;
	}

	/**
	 * @param packetNumber
	 */
	public void setPacketNumber(long packetNumber) {
		this.packetNumber = packetNumber;
	}

	/**
	 * @return
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return
	 */
	public String getVersionNumber() {
		return versionNumber;
	}

	/**
	 * @param versionNumber
	 */
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * @return
	 */
	public Date getDate(){
		return date;
	}
	
	/**
	 * @param date
	 */
	public void setDate(Date date){
		this.date = date;
	}
	
	/**
	 * @return
	 */
	public InetAddress getHostAddress() {
		return hostAddress;
	}

	/**
	 * @param hostAddress
	 */
	public void setHostAddress(InetAddress hostAddress) {
		this.hostAddress = hostAddress;
	}

	/**
	 * @return
	 */
	public String createTelegram() {
		// Joins the six fields with colons in parse order; for example, version 1, packet 100,
		// user usr, host pc1, command 32 and text hi give "1:100:usr:pc1:32:hi". A null field is
		// written as the text null.
		return versionNumber + ":" + packetNumber + ":" + userName + ":" + hostName + ":" + command + ":" + additionalPart;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The command is masked with 0xFF, so 0x120 is shown as 0x20 (32); the host address is not
		// included.
		return new ToStringBuilder(this)
			.append("versionNumber", versionNumber)
			.append("packetNumber", packetNumber)
			.append("userName" , userName)
			.append("hostName", hostName)
			.append("command(masked)", command & 0xFFL)
			.append("additionalPart", additionalPart)
			.append("date", date)
			.toString();
	}
}
