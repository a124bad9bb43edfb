/*
 * Acts as the plugin's shared hub, kept as a static singleton that other classes reach through
 * getInstance. It owns one member list and starts a single IPMessengerEngine when the first caller
 * uses initIPMessenger, then stops it when the matching last destroyIPMessenger call arrives. The
 * notify methods pass engine events to every registered listener. Those listeners come from the
 * extension registry plus an internal listener that keeps the member list current. Preferences are
 * read from and written to the plugin preference store, and a port change while joined makes the
 * engine leave and join again. sendMessage and openMessage need an engine, so they may only be
 * called between initIPMessenger and the final destroyIPMessenger.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberListImpl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class IPMessengerPlugin extends AbstractUIPlugin {

	/**
	 * Set by the constructor, so getInstance returns null until the platform has created the
	 * plugin.
	 */
	private static IPMessengerPlugin instance;
	
	/**
	 * Keys into the plugin preference store, shared by the store, default and read methods below.
	 */
	private static final String PREFERENCE_NICK_NAME = "nickName";
	private static final String PREFERENCE_GROUP_NAME = "groupName";
	private static final String PREFERENCE_PORT_NUMBER = "portNumber";
	private static final String PREFERENCE_WRITE_LOG = "writeLog";
	private static final String PREFERENCE_LOG_FILE_NAME = "logFileName";
	
	/**
	 * Number of initIPMessenger calls not yet matched by destroyIPMessenger; the engine exists
	 * only while this is above zero.
	 */
	private int userCoreCount = 0;
	
	/**
	 * Null before the first initIPMessenger and again after the last destroyIPMessenger.
	 */
	private IPMessengerEngine engine;
	
	/**
	 * Created once in the constructor and kept for the plugin's life; the engine is replaced but
	 * this list is not.
	 */
	private MemberListImpl memberList;
	
	/**
	 * Built lazily from the extension point on first use, so extension listeners come before any
	 * listener added through addIPMessengerListener.
	 */
	private List listeners;
	
	/**
	 * Kept in a field so stop can remove the same instance that start added.
	 */
	private IPMessengerListener internalIPMessengerListener;
	
	/**
	 * The constructor.
	 */
	public IPMessengerPlugin() {
		super();
		instance = this;
		memberList = new MemberListImpl();
	}

	public static IPMessengerPlugin getInstance() {
		return instance;
	}
	
	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Registering here also triggers the first computeListeners call, so the internal listener
		// ends up after all extension listeners and is notified last.
		internalIPMessengerListener = new InternalIPMessengerListenerImpl();
		addIPMessengerListener(internalIPMessengerListener);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		
		// The engine may already be null if every user called destroyIPMessenger, so leave is only
		// called for a live engine.
		if (engine != null) {
			engine.leave();
		}
		
		removeIPMessengerListener(internalIPMessengerListener);
	}

	/**
	 * @throws IOException
	 */
	public synchronized void initIPMessenger() throws IOException {
		// Only the first caller creates and joins the engine. For example, two callers raise the
		// count to 2, one destroy drops it to 1 and keeps the engine, and the second destroy
		// leaves and clears it.
		if (userCoreCount == 0) {
			// now starting, so initialize.
			engine = new IPMessengerEngine();
			
			// The local user and host names are copied before join, so the member list can tell
			// the local entry apart once members start arriving.
			memberList.setMyUserName(engine.getMyUserName());
			memberList.setMyHostName(engine.getMyHostName());
			
			engine.join();
		}
		// The count is raised only after join returns; if join throws, this call is not counted.
		userCoreCount++;
	}
	
	/**
	 * @throws IOException
	 */
	public synchronized void destroyIPMessenger() throws IOException {
		userCoreCount--;

		// The engine is discarded only when the count returns to exactly zero, so a later
		// initIPMessenger builds a fresh one.
		if (userCoreCount == 0) {
			// last user released, so terminate
			engine.leave();
			engine = null;
		}
	}
	
	/**
	 * @return {@link MemberListImpl}
	 */
	public MemberListImpl getMemberListImpl() {
		return memberList;
	}
	
	/**
	 * @param hostAddress
	 * @param message
	 * @param secret
	 * @return
	 * @throws IOException
	 */
	public long sendMessage(InetAddress hostAddress, String message, boolean secret) throws IOException {
		// Delegates to the engine; engine is null outside the initIPMessenger/destroyIPMessenger
		// window.
		return engine.sendMessage(hostAddress, message, secret);
	}
	
	/**
	 * @param hostAddress
	 * @param packetNumber
	 * @throws IOException
	 */
	public void openMessage(InetAddress hostAddress, long packetNumber) throws IOException {
		engine.openMessage(hostAddress, packetNumber);
	}

	/**
	 * Every notify method goes through here, so the extension registry is read at most once while
	 * the list stays non-null.
	 */
	private List getListeners() {
		if (listeners == null) {
			listeners = computeListeners();
		}
		return listeners;
	}

	/**
	 * @param listener
	 */
	public void addIPMessengerListener(IPMessengerListener listener) {
		// Computes the extension listeners first so that an early add does not replace them.
		if (listeners == null) {
			listeners = computeListeners();
		}
		listeners.add(listener);
	}
	
	/**
	 * @param listener
	 */
	public void removeIPMessengerListener(IPMessengerListener listener) {
		// If the list was never built there is nothing to remove, and the registry is not read
		// just to remove a listener.
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * @param packetNumber
	 * @param userName
	 * @param hostName
	 * @param hostAddress
	 */
	public void notifyMessageOpened(final long packetNumber, final String userName, final String hostName, final InetAddress hostAddress) {
		// Every notify method follows this pattern: each listener runs inside its own
		// ISafeRunnable, so an exception thrown by one listener is printed by handleException and
		// the remaining listeners are still called.
		Iterator i = getListeners().iterator();
		while (i.hasNext()) {
			final IPMessengerListener listener = (IPMessengerListener) i.next();
			ISafeRunnable runnable = new ISafeRunnable(){
				public void run() throws Exception {
					listener.messageOpened(packetNumber, userName, hostName, hostAddress);
				}
				public void handleException(Throwable exception) {
					exception.printStackTrace();
				}
			};
			// Platform.run calls run and sends any throwable to handleException instead of letting
			// it escape this loop.
			Platform.run(runnable);
		}
	}
	
	/**
	 * @param packetNumber
	 * @param userName
	 * @param hostName
	 * @param nickName
	 * @param groupName
	 * @param hostAddress
	 */
	public void notifyMemberJoined(final long packetNumber, final String userName, final String hostName, final String nickName, final String groupName, final InetAddress hostAddress) {
		// Same per-listener safe dispatch as notifyMessageOpened, calling memberJoined.
		Iterator i = getListeners().iterator();
		while (i.hasNext()) {
			final IPMessengerListener listener = (IPMessengerListener) i.next();
			ISafeRunnable runnable = new ISafeRunnable(){
				public void run() throws Exception {
					listener.memberJoined(packetNumber, userName, hostName, nickName, groupName, hostAddress);
				}
				public void handleException(Throwable exception) {
					exception.printStackTrace();
				}
			};
			Platform.run(runnable);
		}
	}

	/**
	 * @param packetNumber
	 * @param userName
	 * @param hostName
	 * @param nickName
	 * @param groupName
	 * @param hostAddress
	 */
	public void notifyMemberStatusChanged(final long packetNumber, final String userName, final String hostName, final String nickName, final String groupName, final InetAddress hostAddress) {
		// Same dispatch, calling memberStatusChanged; the internal listener treats this as a join.
		Iterator i = getListeners().iterator();
		while (i.hasNext()) {
			final IPMessengerListener listener = (IPMessengerListener) i.next();
			ISafeRunnable runnable = new ISafeRunnable(){
				public void run() throws Exception {
					listener.memberStatusChanged(packetNumber, userName, hostName, nickName, groupName, hostAddress);
				}
				public void handleException(Throwable exception) {
					exception.printStackTrace();
				}
			};
			Platform.run(runnable);
		}
	}

	/**
	 * @param packetNumber
	 * @param userName
	 * @param hostName
	 * @param nickName
	 * @param groupName
	 * @param hostAddress
	 */
	public void notifyMemberLeft(final long packetNumber, final String userName, final String hostName, final String nickName, final String groupName, final InetAddress hostAddress) {
		// Same dispatch, calling memberLeft; the internal listener removes the member here.
		Iterator i = getListeners().iterator();
		while (i.hasNext()) {
			final IPMessengerListener listener = (IPMessengerListener) i.next();
			ISafeRunnable runnable = new ISafeRunnable(){
				public void run() throws Exception {
					listener.memberLeft(packetNumber, userName, hostName, nickName, groupName, hostAddress);
				}
				public void handleException(Throwable exception) {
					exception.printStackTrace();
				}
			};
			Platform.run(runnable);
		}
	}

	/**
	 * @param packetNumber
	 * @param userName
	 * @param hostName
	 * @param body
	 * @param confirmRead
	 * @param hostAddress
	 */
	public void notifyMessageReceived(final long packetNumber, final String userName, final String hostName, final String body, final boolean confirmRead, final InetAddress hostAddress) {
		// Same dispatch, calling messageReceived; the internal listener ignores it.
		Iterator i = getListeners().iterator();
		while (i.hasNext()) {
			final IPMessengerListener listener = (IPMessengerListener) i.next();
			ISafeRunnable runnable = new ISafeRunnable(){
				public void run() throws Exception {
					listener.messageReceived(packetNumber, userName, hostName, body, confirmRead, hostAddress);
				}
				public void handleException(Throwable exception) {
					exception.printStackTrace();
				}
			};
			Platform.run(runnable);
		}
	}

	/**
	 * Builds a fresh list from the extension registry on each call; getListeners and
	 * addIPMessengerListener call it only while the field is null.
	 */
	private List computeListeners() {
		List result = new ArrayList();
		
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = extensionRegistry.getExtensionPoint("jp.norveto.eclipse.plugins.ipmsg.listeners");
		IExtension[] extensions = extensionPoint.getExtensions();

		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
			for (int j = 0; j < configurationElements.length; j++) {
				// Only elements named listener are used; any other element name under the
				// extension point is skipped.
				if (configurationElements[j].getName().equals("listener")){
					try {
						// The class attribute is instantiated. Objects that do not implement
						// IPMessengerListener are dropped silently, and a CoreException is printed
						// and that element is skipped.
						Object listener = configurationElements[j].createExecutableExtension("class");
						if (listener instanceof IPMessengerListener) {
							result.add(listener);
						}
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * @param type
	 * @param userName
	 * @param hostName
	 * @param inetAddress
	 * @param date
	 * @param body
	 * @param confirmRead
	 */
	public void writeLog(boolean type, String userName, String hostName, InetAddress inetAddress, Date date, String body, boolean confirmRead) {
		// A fresh config is read from the preference store on every call, so toggling logging
		// takes effect on the next message.
		IPMessengerConfig config = getIPMessengerConfiguration();
		if (config.isWriteLog()) {
			FileOutputStream fos = null;
			try {
				String logFileName = config.getLogFileName();
				// The file is opened in append mode on each call and closed in the finally block,
				// so no handle stays open between messages.
				fos = new FileOutputStream(logFileName, true);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				PrintWriter pw = new PrintWriter(osw);
				Member member = memberList.getMember(userName, hostName);
				// Falls back to the raw user name when the sender is not in the member list, and
				// the group is then treated as absent.
				String nickName = member != null ? member.getNickName() : userName;
				String groupName = member != null ? member.getGroupName() : null;
				String header;
				String dateStr;
				
				pw.println("=====================================");
				// The value of type selects the label: true writes To and false writes From.
				header = " " + (type ? "To: " : "From: ") + nickName + "[" + userName + "] (";
				header += (groupName != null && groupName.length() > 0 ? groupName + "/" : "") + hostName + "/" + inetAddress.getHostAddress() + ")";
				pw.println(header);
				dateStr = "  at " + date.toString();
				// When confirmRead is set, the escaped marker is appended after the date;
				// otherwise a single space is appended.
				dateStr += (confirmRead ? " (\u5c01)" : " ");
				pw.println(dateStr);
				pw.println("-------------------------------------");
				pw.println(body);
				pw.println();
				// The writer is flushed explicitly because only fos is closed in finally; without
				// the flush, buffered text in the writers could be lost.
				pw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// just print stack trace
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * @param config
	 */
	public void storePreferences(IPMessengerConfig config) {
		// Writes to the plugin's own preference store.
		storePreferences(getPreferenceStore(), config);
	}
	
	/**
	 * @param store
	 * @param config
	 */
	public void storePreferences(IPreferenceStore store, IPMessengerConfig config) {
		// The previous values are read from the plugin store even when a different store is passed
		// in, so the port comparison is always against the plugin's saved port.
		IPMessengerConfig before = getIPMessengerConfiguration();
		
		// With a running engine and a new port, the member list is cleared and the engine leaves
		// before the new values are written. A leave failure is only printed, and the store is
		// still updated.
		if (engine != null && before.getPortNumber() != config.getPortNumber()) {
			// port number changed, so restart engine.
			try {
				memberList.clear();
				engine.leave();
			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}

		store.setValue(PREFERENCE_NICK_NAME, config.getNickName());
		store.setValue(PREFERENCE_GROUP_NAME, config.getGroupName());
		store.setValue(PREFERENCE_PORT_NUMBER, config.getPortNumber());
		store.setValue(PREFERENCE_WRITE_LOG, config.isWriteLog());
		store.setValue(PREFERENCE_LOG_FILE_NAME, config.getLogFileName());

		// The stored values are written either way; without an engine there is nothing to restart
		// or announce.
		if (engine == null) {
			// Not joined: the stored values apply at the next join.
			return;
		}
		// The join runs only after the new port is in the store.
		if (before.getPortNumber() != config.getPortNumber()) {
			// port number changed, so restart engine.
			try {
				engine.join();
			} catch (IOException e) {
				// A failed rejoin is reported in an error dialog on the active workbench window
				// instead of being thrown to the caller.
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				MessageDialog.openError(shell, "\u30a8\u30e9\u30fc", "IP Messenger\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u3078\u306e\u53c2\u52a0\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n" + e.getMessage());
			}
		} else {
			try {
				// When the port is unchanged the engine stays joined and sendBrAbsence is sent
				// instead of a restart; a failure is only printed.
				engine.sendBrAbsence();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param store
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		// The nick name defaults to the user.name system property. The group and log file default
		// to empty strings, logging defaults to off, and the port defaults to 2425.
		store.setDefault(PREFERENCE_NICK_NAME, System.getProperty("user.name"));
		store.setDefault(PREFERENCE_GROUP_NAME, "");
		store.setDefault(PREFERENCE_PORT_NUMBER, 2425);
		store.setDefault(PREFERENCE_WRITE_LOG, false);
		store.setDefault(PREFERENCE_LOG_FILE_NAME, "");
	}
	
	/**
	 * @return {@link IPMessengerConfig}
	 */
	public IPMessengerConfig getDefaultIPMessengerConfiguration() {
		// Returns a new config filled from the store defaults, ignoring any saved values.
		IPreferenceStore store = getPreferenceStore();
		
		IPMessengerConfig config = new IPMessengerConfig();
		config.setNickName(store.getDefaultString(PREFERENCE_NICK_NAME));
		config.setGroupName(store.getDefaultString(PREFERENCE_GROUP_NAME));
		config.setPortNumber(store.getDefaultInt(PREFERENCE_PORT_NUMBER));
		config.setWriteLog(store.getDefaultBoolean(PREFERENCE_WRITE_LOG));
		config.setLogFileName(store.getDefaultString(PREFERENCE_LOG_FILE_NAME));
		return config;
	}

	/**
	 * @return {@link IPMessengerConfig}
	 */
	public IPMessengerConfig getIPMessengerConfiguration() {
		// Returns a new config holding the current values, where the store falls back to the
		// defaults for unset keys; changing the returned object does not touch the store.
		IPreferenceStore store = getPreferenceStore();
		
		IPMessengerConfig config = new IPMessengerConfig();
		config.setNickName(store.getString(PREFERENCE_NICK_NAME));
		config.setGroupName(store.getString(PREFERENCE_GROUP_NAME));
		config.setPortNumber(store.getInt(PREFERENCE_PORT_NUMBER));
		config.setWriteLog(store.getBoolean(PREFERENCE_WRITE_LOG));
		config.setLogFileName(store.getString(PREFERENCE_LOG_FILE_NAME));
		return config;
	}
}
