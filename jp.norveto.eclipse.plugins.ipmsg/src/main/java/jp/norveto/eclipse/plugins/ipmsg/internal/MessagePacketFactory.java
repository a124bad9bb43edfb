/*
 * Turns a received DatagramPacket into a MessagePacket. It decodes only the packet's filled length
 * as MS932 text and splits it on the first five colons into six tokens. Each token is then checked
 * and converted in order, and any empty, missing or non-numeric field is rejected with
 * IllegalMessageException. The receive time and the sender address are added from the local clock
 * and the packet.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagePacketFactory {

	public MessagePacketFactory() {
		super();
	}
	
	/**
	 * @param packet
	 * @return
	 * @throws IllegalMessageException
	 * @throws UnsupportedEncodingException
	 */
	public MessagePacket create(DatagramPacket packet) throws IllegalMessageException, UnsupportedEncodingException {
		if (packet == null)
			throw new IllegalArgumentException("packet is null.");
	
		// Only the first getLength bytes are decoded, so leftover bytes in a reused or oversized
		// buffer are ignored.
		String message = new String(packet.getData(), 0, packet.getLength(), "MS932");
		
		if (message.length() == 0) {
			throw new IllegalMessageException("message is empty.");
		}
		System.out.println("message: " + message);

		// A message with fewer than five colons yields fewer than six tokens and is rejected here;
		// divideMessage never returns more than six.
		String[] tokens = divideMessage(message);
		if (tokens.length != 6) {
			throw new IllegalMessageException("tokens length != 6.");
		}
		
		String versionNumber = extractVersionNumber(tokens);
		long packetNumber = extractPacketNumber(tokens);
		String userName = extractUserName(tokens);
		String hostName = extractHostName(tokens);
		long command = extractCommand(tokens);
		String additionalPart = extractAdditionalPart(tokens);
		
		MessagePacket result = new MessagePacket();
		result.setVersionNumber(versionNumber);
		result.setPacketNumber(packetNumber);
		result.setUserName(userName);
		result.setHostName(hostName);
		result.setCommand(command);
		result.setAdditionalPart(additionalPart);
		result.setDate(new Date());
		result.setHostAddress(packet.getAddress());
		
		return result;
	}

	private String extractAdditionalPart(String[] tokens) throws IllegalMessageException {

		// The message text must be non-empty too, so a message ending in its fifth colon is
		// rejected.
		return getStringInTokens(tokens, 5, "additionalPart");
	}

	private long extractCommand(String[] tokens) throws IllegalMessageException {

		return getLongInTokens(tokens, 4, "command");
	}

	private String extractHostName(String[] tokens) throws IllegalMessageException {

		return getStringInTokens(tokens, 3, "hostName");
	}

	private String extractUserName(String[] tokens) throws IllegalMessageException {

		return getStringInTokens(tokens, 2, "userName");
	}

	private long extractPacketNumber(String[] tokens) throws IllegalMessageException {
		
		return getLongInTokens(tokens, 1, "packetNumber");
	}

	private String extractVersionNumber(String[] tokens) throws IllegalMessageException {
		
		return getStringInTokens(tokens, 0, "versionName");
	}

	/**
	 * Extra colons after the fifth stay in the last token. For example, "1:100:usr:pc1:32:a:b"
	 * gives 1, 100, usr, pc1, 32 and "a:b". Text with no colon returns one token.
	 */
	private String[] divideMessage(String message) {
		char[] chars = message.toCharArray();
		StringBuffer sb = new StringBuffer();
		List resultList = new ArrayList();
		int cnt = 0;
		
		for (int i = 0; i < chars.length; i++) {
			// Once cnt reaches 5, colons are appended like any other character.
			if (chars[i] == ':' && cnt < 5) {
				resultList.add(sb.toString());
				sb = new StringBuffer();
				cnt++;
			} else {
				sb.append(chars[i]);
			}
		}
		
		// add additionalPart
		resultList.add(sb.toString());
		
		return (String[]) resultList.toArray(new String[0]);
	}

	/**
	 * Every string field must be non-empty; the name argument is used only in the error text.
	 */
	private String getStringInTokens(String[] tokens, int index, String name) throws IllegalMessageException {

		String result = tokens[index];
		if (result.length() == 0) {
			throw new IllegalMessageException(name + " is empty.");
		}
		return result;
	}
	
	private long getLongInTokens(String[] tokens, int index, String name) throws IllegalMessageException {
		String resultStr = tokens[index];
		if (resultStr.length() == 0) {
			throw new IllegalMessageException(name + " is empty.");
		}
		
		try {
			// A leading minus sign is accepted, while letters or values beyond the long range
			// throw NumberFormatException, which is wrapped as the cause.
			return Long.parseLong(resultStr);
		} catch (NumberFormatException e) {
			throw new IllegalMessageException(name + " is not numeric. value = " + resultStr, e);
		}
	}
}
