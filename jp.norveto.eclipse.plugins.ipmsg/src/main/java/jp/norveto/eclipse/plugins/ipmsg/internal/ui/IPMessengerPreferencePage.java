/*
 * Preference page that lets the user edit a nickname, group name, port number, logging switch and
 * log file name, grouped into three framed sections. createContents builds the widgets into fields
 * and then loads the plugin's current configuration into them. setConfigurationToDisplay serves
 * both the load and the defaults paths. performOk copies the widget values into a new
 * configuration and hands it to the plugin to store. A browse button fills the log file name from
 * a file dialog.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import jp.norveto.eclipse.plugins.ipmsg.internal.IPMessengerConfig;
import jp.norveto.eclipse.plugins.ipmsg.internal.IPMessengerPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IPMessengerPreferencePage extends PreferencePage
		implements IWorkbenchPreferencePage {
	
	private Text txtfNickName;
	
	private Text txtfGroupName;

	private Spinner spnPortNumber;

	private Button btnLogOn;

	private Button btnLogOff;

	private Text txtfLogFileName;

	/**
	 * Widgets must all exist before initializeValues runs, since it writes straight into the
	 * fields. If reading the configuration fails, an error dialog is shown and null is returned
	 * instead of the composite.
	 */
	@Override
	protected Control createContents(Composite parent) {
		try {
			Composite composite = new Composite(parent, SWT.NULL);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Group group = createGroup(composite, "プロフィール");
			createNickNameAndGroupPanel(group);
			
			group = createGroup(composite, "ネットワーク");
			createNetworkPanel(group);

			group = createGroup(composite, "ログ");
			createLogPanel(group);
			
			initializeValues();
			return composite;
		} catch (CoreException e) {
	        ErrorDialog.openError(getShell(), "Error", "Preference read error.", e.getStatus());
	        return null;
		}
	}
	
	/**
	 * Each group is a one-column grid filling the page width, so each panel added to it stretches
	 * horizontally.
	 */
	private Group createGroup(Composite parent, String title) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		group.setLayout(gridLayout);
		return group;
	}

	/**
	 * Two columns pair each label with a text field that takes the remaining width.
	 */
	private void createNickNameAndGroupPanel(Composite composite) {
		Composite panel = new Composite(composite, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		panel.setLayout(gridLayout);
		Label label = new Label(panel, SWT.NONE);
		label.setText("ニックネーム:");
		txtfNickName = new Text(panel, SWT.SINGLE|SWT.BORDER);
		txtfNickName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(panel, SWT.NONE);
		label.setText("グループ:");
		txtfGroupName = new Text(panel, SWT.SINGLE|SWT.BORDER);
		txtfGroupName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	private void createNetworkPanel(Composite composite) {
		Composite panel = new Composite(composite, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		panel.setLayout(gridLayout);
		Label label = new Label(panel, SWT.NONE);
		label.setText("ポート番号:");
		// The range 1 to 65535 limits the spinner to the valid non-zero TCP/UDP port numbers.
		spnPortNumber = new Spinner(panel, SWT.BORDER);
		spnPortNumber.setMinimum(1);
		spnPortNumber.setMaximum(65535);
		spnPortNumber.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	 
	/**
	 * Three columns let the file name row hold label, text field and browse button. The radio row
	 * has only a label and the switch panel, so the switch spans the other two columns (1 + 2 =
	 * 3).
	 */
	private void createLogPanel(Composite composite) {
		Composite panel = new Composite(composite, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		panel.setLayout(gridLayout);
		Label label = new Label(panel, SWT.NONE);
		label.setText("ログ出力:");
		
		// Both radio buttons share this parent, which SWT uses to make them mutually exclusive
		// when the user clicks.
		Composite pnlLogSwitch = new Composite(panel, SWT.NONE);
		pnlLogSwitch.setLayout(new FillLayout());
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.horizontalSpan = 2;
		pnlLogSwitch.setLayoutData(gridData);
		
		btnLogOn = new Button(pnlLogSwitch, SWT.RADIO);
		btnLogOn.setText("する");

		btnLogOff = new Button(pnlLogSwitch, SWT.RADIO);
		btnLogOff.setText("しない");

		label = new Label(panel, SWT.NONE);
		label.setText("ログファイル名:");
		
		txtfLogFileName = new Text(panel, SWT.SINGLE|SWT.BORDER);
		txtfLogFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button btnLogFileRef = new Button(panel, SWT.PUSH);
		btnLogFileRef.setText("参照...");
		btnLogFileRef.addSelectionListener(new BtnLogFileRefSelectionListenerImpl());
	}
	
	public void init(IWorkbench workbench) {
	}

	/**
	 * The result is true even when storing fails, so the page still closes after the error dialog.
	 */
	@Override
	public boolean performOk() {
		try {
			storeValues();
		} catch (CoreException e) {
	        ErrorDialog.openError(getShell(), "Error", "Preference write error.", e.getStatus());
		}
		return true;
	}
	
	@Override
	protected void performDefaults() {
		try {
			initializeDefaults();
			super.performDefaults();
		} catch (CoreException e) {
	        ErrorDialog.openError(getShell(), "Error", "Preference read error.", e.getStatus());
		}
	}
	
	/**
	 * Only the "on" radio button is read for the logging flag; the "off" button is implied as its
	 * inverse.
	 */
	private void storeValues() throws CoreException {
		IPMessengerConfig config = new IPMessengerConfig();
		config.setNickName(txtfNickName.getText());
		config.setGroupName(txtfGroupName.getText());
		config.setPortNumber(spnPortNumber.getSelection());
		config.setWriteLog(btnLogOn.getSelection());
		config.setLogFileName(txtfLogFileName.getText());
		IPMessengerPlugin plugin = IPMessengerPlugin.getInstance();
		plugin.storePreferences(config);
	}
	
	private void initializeValues() throws CoreException {
		IPMessengerPlugin plugin = IPMessengerPlugin.getInstance();
		IPMessengerConfig config = plugin.getIPMessengerConfiguration();
		setConfigurationToDisplay(config);
	}

	/**
	 * Both radio buttons are set explicitly because a programmatic selection does not clear the
	 * other button in the group.
	 */
	private void setConfigurationToDisplay(IPMessengerConfig config) {
		txtfNickName.setText(config.getNickName());
		txtfGroupName.setText(config.getGroupName());
		spnPortNumber.setSelection(config.getPortNumber());
		btnLogOn.setSelection(config.isWriteLog());
		btnLogOff.setSelection(!config.isWriteLog());
		txtfLogFileName.setText(config.getLogFileName());
	}
	
	private void initializeDefaults() throws CoreException {
		IPMessengerPlugin plugin = IPMessengerPlugin.getInstance();
		IPMessengerConfig config = 
			plugin.getDefaultIPMessengerConfiguration();
		setConfigurationToDisplay(config);
	}
	
	/**
	 * Opens an open-mode file dialog seeded with the current log file name, and copies the chosen
	 * path back into the text field.
	 */
	private class BtnLogFileRefSelectionListenerImpl implements SelectionListener {
		BtnLogFileRefSelectionListenerImpl() {}
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		
		public void widgetSelected(SelectionEvent e) {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			String fileName = txtfLogFileName.getText();
			// An empty field is replaced by a fixed default file name so the dialog always starts
			// with a suggestion.
			if (fileName == null || fileName.length() == 0) {
				fileName = "ipmsg.log";
			}
			fileDialog.setFileName(fileName);
			// The dialog returns null on cancel; only a non-empty result overwrites the field, so
			// cancelling keeps the previous name.
			fileName = fileDialog.open();
			if (fileName != null && fileName.length() > 0) {
				txtfLogFileName.setText(fileName);
			}
		}
	}

}
