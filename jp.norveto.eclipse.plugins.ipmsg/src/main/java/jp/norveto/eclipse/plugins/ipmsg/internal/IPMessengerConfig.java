package jp.norveto.eclipse.plugins.ipmsg.internal;

import jp.norveto.util.Gadget;

/**
 * This class is value object which have IPMessenger configuration.
 * 
 */
public class IPMessengerConfig {
	
	/** the port number of IPMessenger */
	private int portNumber;
	
	/** the broadcast addresses */
	private String[] broadcastAddresses;
	
	/** the nick name of myself */
	private String nickName;
	
	/** the group name of myself */
	private String groupName;
	
	/** write log of this plugin */
	private boolean writeLog;
	
	/** the log file name */
	private String logFileName;

	/**
	 * Constructor.
	 */
	public IPMessengerConfig() {
		// Nothing is set here. The port stays 0 and the names stay null until their setters run.
		super();
	}
	
	/**
	 * Set the port number of IPMessenger.
	 * 
	 * @param portNumber
	 *     Port number. this port number must be between 1 to 65535.
	 * @throws IllegalArgumentException
	 *     Set port number which is not between 1 to 65535. 
	 */
	public void setPortNumber(int portNumber) throws IllegalArgumentException {
		// This is a range check only. A port already bound elsewhere fails later, when the socket
		// is opened.
		if (portNumber < 1 || portNumber > 65535) {
			throw new IllegalArgumentException("Invalid portNumber. " + portNumber);
		}
		
		this.portNumber = portNumber;
	}
	
	/**
	 * Get the port number of IPMessenger.
	 * 
	 * @return port number.
	 */
	public int getPortNumber() {
		return portNumber;
	}
	
	/**
	 * Set the broadcast address.
	 * 
	 * @param broadcastAddresses
	 *     Array of broadcast address.
	 * @throws IllegalArgumentException
	 *     Set null to address.
	 */
	public void setBroadcastAddresses(String[] broadcastAddresses) throws
		IllegalArgumentException
	{
		// Only null is rejected. An empty array is accepted and leaves sendBroadcast nothing to
		// send to.
		Gadget.checkNull(broadcastAddresses, "broadcastAddresses");

		this.broadcastAddresses = Gadget.stringArrayCopy(broadcastAddresses);
	}

	/**
	 * Get the broadcast address which are configured.
	 * 
	 * @return array of broadcast address.
	 */
	public String[] getBroadcastAddresses() {
		return Gadget.stringArrayCopy(broadcastAddresses);
	}

	/**
	 * Set the nick name.
	 * 
	 * @param nickName
	 *     the user nick name.
	 * @throws IllegalArgumentException
	 *     If nickName parameter is null.
	 * 
	 */
	public void setNickName(String nickName)
		throws IllegalArgumentException
	{
		// Only null is rejected. An empty nick name is accepted and is left out of outgoing entry
		// packets.
		Gadget.checkNull(nickName, "nickName");

		this.nickName = nickName;
	}
	
	/**
	 * Get the nick name of myself.
	 * 
	 * @return the nick name.
	 */
	public String getNickName() {
		return this.nickName;
	}
	
	/**
	 * Set the group name of myself.
	 * 
	 * @param groupName the user group name.
	 * @throws IllegalArgumentException
	 *     If groupName parameter is null.
	 */
	public void setGroupName(String groupName)
		throws IllegalArgumentException
	{
		// An empty group name is accepted. Outgoing packets then carry no group field.
		Gadget.checkNull(groupName, "groupName");

		this.groupName = groupName; 
	}
	
	/**
	 * Get the group name of myself.
	 * 
	 * @return the group name of myself.
	 */
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * Get the log flag.
	 * 
	 * @return if log is enabled then return true.
	 */	
	public boolean isWriteLog() {
		return writeLog;
	}
	
	/**
	 * Set the log flag.
	 * 
	 * @param writeLog set true if you want to get log.
	 */
	public void setWriteLog(boolean writeLog) {
		this.writeLog = writeLog;
	}
	
	/**
	 * Get the log file name.
	 * 
	 * @return log file name.
	 */
	public String getLogFileName() {
		return logFileName;
	}
	
	/**
	 * Set the log file name.
	 * 
	 * @param logFileName the name of log file.
	 */
	public void setLogFileName(String logFileName) {
		// There is no null check here, unlike the name setters.
		this.logFileName = logFileName;
	}
}
