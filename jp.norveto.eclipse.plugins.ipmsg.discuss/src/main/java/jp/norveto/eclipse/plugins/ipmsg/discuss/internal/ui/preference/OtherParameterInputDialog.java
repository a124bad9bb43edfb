/*
 * Dialog with two single-line fields for a parameter name and value. okPressed copies both into
 * fields, read back through getName and getValue after the dialog closes. A name that is empty
 * after trimming shows an error and keeps the dialog open.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * その他のパラメータ（名前、値）を入力するダイアログ。
 */
public class OtherParameterInputDialog extends Dialog {

	private Text txtfName;

	private Text txtfValue;

	private String name;

	private String value;

	public OtherParameterInputDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("パラメータの入力");
	}

	/**
	 * A two-column grid puts each label to the left of its field, and the field stretches
	 * horizontally.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));

		Label lblName = new Label(composite, SWT.NONE);
		lblName.setText("名前:");
		txtfName = new Text(composite, SWT.BORDER | SWT.SINGLE);
		txtfName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblValue = new Label(composite, SWT.NONE);
		lblValue.setText("値:");
		txtfValue = new Text(composite, SWT.BORDER | SWT.SINGLE);
		txtfValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return composite;
	}

	/**
	 * OKボタンを押した際に、名前が未入力ならエラーを表示する
	 */
	protected void okPressed() {
		// The text is copied while the widgets still exist, so the getters stay usable after the
		// dialog closes; the name is trimmed, the value is kept as typed.
		name = txtfName.getText().trim();
		value = txtfValue.getText();
		if(name.length() == 0) {
			MessageDialog.openError(getShell(), "エラー",
					"名前を入力してください。");
			// Returning without super.okPressed leaves the dialog open for another try.
			return;
		}
		super.okPressed();
	}

	/**
	 * null until OK has been pressed; after a rejected press it is the empty string.
	 */
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
