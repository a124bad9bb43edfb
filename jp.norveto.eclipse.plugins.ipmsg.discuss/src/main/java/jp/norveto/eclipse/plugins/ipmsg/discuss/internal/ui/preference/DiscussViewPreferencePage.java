/*
 * Builds a preference page whose widgets mirror the fields of DiscussConfiguration: a
 * translation-site group (URL, request parameters, a table of extra name/value parameters, result
 * start and end keys) and a wiki-site group with one URL. createContents builds the widgets and
 * then fills them from the plugin's current configuration. performDefaults refills them from the
 * default configuration, and performOk copies every widget back into a new configuration that
 * DiscussPlugin.storePreferences saves. The extra parameters live in a Set that is the table
 * viewer's input and is edited in place by the content provider through the add and delete
 * buttons, so the stored Set is that same edited object.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.preference;

import java.util.HashSet;
import java.util.Set;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 本プラグイン独自のプリファレンスページ。
 */
public class DiscussViewPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * These widget fields are assigned while createContents builds the page and are read by
	 * setConfigurationToDisplay and storeValues, so those two work only after the page contents
	 * exist.
	 */
	private Text txtfUrl;
	private Text txtfType;
	private Text txtfEJ;
	private Text txtfJE;
	private Text txtfBefore;
	private Text txtfResultStartKey;
	private Text txtfResultEndKey;
	/**
	 * Kept so the button listeners can add and remove entries; it edits the same Set that tvOther
	 * holds as its input.
	 */
	private OtherParameterInfoContentProvider otherParameterContentProvider;
	private TableViewer tvOther;
	private Text txtfWikiSiteUrl;



	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		// The CoreException can come only from initializeValues, as the widget-building calls
		// declare none; on failure an error dialog is shown and null is returned in place of the
		// composite.
		try {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// The two groups stack vertically in the one-column GridLayout in this call order,
			// translation site on top.
			addTranslateSitePreferenceItems(composite);
			addWikiSitePreferenceItems(composite);

			// Must follow both add methods, because setConfigurationToDisplay writes into the Text
			// fields and tvOther that they create.
			this.initializeValues();
			return composite;

		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), "Error", "Preference read error.", e.getStatus());
			return null;
		}
	}

	/**
	 * Wiki サイトに関するパラメータ入力パーツを追加します。<br>
	 * <ul>
	 * <li>Wiki サイト設定
	 * <ul>
	 * 	<li>URL</li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * @param composite 親コンポジット
	 */
	private void addWikiSitePreferenceItems(Composite composite) {
		// Same pattern as the translation group: a margin-free one-column group holding a
		// two-column panel of label and field.
		Group grpWikiSite = new Group(composite, SWT.SHADOW_OUT);
		grpWikiSite.setText("Wikiサイト設定:");
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		grpWikiSite.setLayout(layout);
		grpWikiSite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite pnlWikiSite = new Composite(grpWikiSite, SWT.NONE);

		pnlWikiSite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		pnlWikiSite.setLayout(gl);

		Label lblUrl = new Label(pnlWikiSite, SWT.NONE);
		lblUrl.setText("サイトのURL:");

		txtfWikiSiteUrl = new Text(pnlWikiSite, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		txtfWikiSiteUrl.setLayoutData(gd);
	}

	/**
	 * 翻訳サイトに関するパラメータ入力パーツを追加します。<br>
	 * <ul>
	 * <li>翻訳サイト設定
	 * <ul>
	 * 	<li>URL</li>
	 * 	<li>HTTPリクエストパラメータ</li>
	 * 		<ul>
	 * 	<li>翻訳方向</li>
	 * 	<li>英語→日本語</li>
	 * 	<li>日本語→英語</li>
	 * 	<li>翻訳前</li>
	 * 	<li>その他のパラメータ（名前、値）</li>
	 * 		</ul>
	 * 	<li>翻訳結果の区画</li>
	 * 	<li>開始キー</li>
	 * 	<li>終了キー</li>
	 * </ul>
	 * </li>
	 * </ul>
	 *
	 * @param composite 親コンポジット
	 */
	private void addTranslateSitePreferenceItems(Composite composite) {
		// A margin-free one-column group whose only child is the two-column panel that carries all
		// translation-site widgets.
		Group grpSite = new Group(composite, SWT.SHADOW_OUT);
		grpSite.setText("翻訳サイト設定:");
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		grpSite.setLayout(layout);
		grpSite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite pnlSite = new Composite(grpSite, SWT.NONE);

		pnlSite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		pnlSite.setLayout(gl);

		Label lblUrl = new Label(pnlSite, SWT.NONE);
		lblUrl.setText("サイトのURL:");

		txtfUrl = new Text(pnlSite, SWT.SINGLE | SWT.BORDER);
		txtfUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Spans both columns of pnlSite, so the request group takes a full row below the URL
		// field.
		Group grpHttpRequestParameter = new Group(pnlSite, SWT.SHADOW_OUT);
		grpHttpRequestParameter.setText("HTTPリクエストパラメータ:");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		grpHttpRequestParameter.setLayoutData(gd);

		gl = new GridLayout();
		// Five columns: row one is the type label plus its field spanning 4; row two is a blank
		// cell, then the EJ label and field and the JE label and field (1+1+1+1+1 = 5); rows three
		// and four are again a label plus a span of 4.
		gl.numColumns = 5;
		grpHttpRequestParameter.setLayout(gl);

		Label lblType = new Label(grpHttpRequestParameter, SWT.NONE);
		lblType.setText("翻訳方向:");

		txtfType = new Text(grpHttpRequestParameter, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		txtfType.setLayoutData(gd);

		// Empty filler for the first cell of row two, so the EJ and JE pairs line up under the
		// type field instead of under its label.
		new Label(grpHttpRequestParameter, SWT.NONE);

		Label lblEJ = new Label(grpHttpRequestParameter, SWT.NONE);
		lblEJ.setText("英語→日本語:");

		txtfEJ = new Text(grpHttpRequestParameter, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtfEJ.setLayoutData(gd);

		Label lblJE = new Label(grpHttpRequestParameter, SWT.NONE);
		lblJE.setText("日本語→英語:");

		txtfJE = new Text(grpHttpRequestParameter, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		txtfJE.setLayoutData(gd);

		Label lblBefore = new Label(grpHttpRequestParameter, SWT.NONE);
		lblBefore.setText("翻訳前:");

		txtfBefore = new Text(grpHttpRequestParameter, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		txtfBefore.setLayoutData(gd);

		Label lblOther = new Label(grpHttpRequestParameter, SWT.NONE);
		lblOther.setText("その他のパラメータ:");
		gd = new GridData();
		// Top-aligned so the label stays level with the top of the taller table panel beside it.
		gd.verticalAlignment = GridData.BEGINNING;
		lblOther.setLayoutData(gd);

		Composite pnlOther = new Composite(grpHttpRequestParameter, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		pnlOther.setLayoutData(gd);

		// Two columns: the parameter table on the left and the button column on the right.
		gl = new GridLayout();
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.numColumns = 2;
		pnlOther.setLayout(gl);

		Table tblOther = new Table(pnlOther,SWT.FULL_SELECTION | SWT.BORDER |SWT.SINGLE );
		tblOther.setHeaderVisible(true);
		TableColumn columnName = new TableColumn(tblOther, SWT.LEFT);
		columnName.setText("名前");
		TableColumn columnValue = new TableColumn(tblOther, SWT.LEFT);
		columnValue.setText("値");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// About four text lines tall, so a few parameters show before the table scrolls.
		gd.heightHint = convertHeightInCharsToPixels(4);
		tblOther.setLayoutData(gd);


		// Content provider and label provider must be set before setInput, which hands the input
		// to the provider.
		tvOther = new TableViewer(tblOther);
		otherParameterContentProvider = new OtherParameterInfoContentProvider();
		tvOther.setContentProvider(otherParameterContentProvider);
		tvOther.setLabelProvider(new OtherParameterInfoLabelProvider());
		// An empty Set as placeholder input, so the provider and getElements have a Set to cast
		// until initializeValues replaces it with the configuration's Set.
		tvOther.setInput(new HashSet());

		Composite pnlOtherButtons = new Composite(pnlOther, SWT.NONE);
		gd = new GridData();
		gd.verticalAlignment = GridData.CENTER;
		pnlOtherButtons.setLayoutData(gd);

		gl = new GridLayout();
		gl.numColumns = 1;
		gl.marginWidth = 0;
		pnlOtherButtons.setLayout(gl);

		Button btnAdd = new Button(pnlOtherButtons, SWT.PUSH);
		btnAdd.setText("追加");
		btnAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Add opens the input dialog, and Delete removes the selected row; both act through
		// otherParameterContentProvider.
		btnAdd.addSelectionListener(new OtherParameterAddButtonSelectionListener());

		Button btnDelete = new Button(pnlOtherButtons, SWT.PUSH);
		btnDelete.setText("削除");
		btnDelete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnDelete.addSelectionListener(new OtherParameterDelButtonSelectionListener());

		// Also spans both columns of pnlSite, giving the result keys their own row below the
		// request group.
		Group grpHttpResponseParameter = new Group(pnlSite, SWT.SHADOW_OUT);
		grpHttpResponseParameter.setText("翻訳結果の区画:");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		grpHttpResponseParameter.setLayoutData(gd);

		gl = new GridLayout();
		gl.numColumns = 2;
		grpHttpResponseParameter.setLayout(gl);

		Label lblResultStartKey = new Label(grpHttpResponseParameter, SWT.NONE);
		lblResultStartKey.setText("開始:");

		txtfResultStartKey = new Text(grpHttpResponseParameter, SWT.SINGLE | SWT.BORDER);
		txtfResultStartKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblResultEndKey = new Label(grpHttpResponseParameter, SWT.NONE);
		lblResultEndKey.setText("終了:");

		txtfResultEndKey = new Text(grpHttpResponseParameter, SWT.SINGLE | SWT.BORDER);
		txtfResultEndKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Registered after both columns exist; on each resize the listener splits the table width
		// between them.
		tblOther.addControlListener(new TblOtherControlListener(tblOther, columnName, columnValue));
	}

	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * @see IPreferencePage#performOk()
	 */
	public boolean performOk() {
		// A write failure is shown in a dialog, but true is still returned, so the page is
		// accepted either way.
		try {
			this.storeValues();
		}
		catch (CoreException e) {
			ErrorDialog.openError(getShell(), "Error", "Preference write error.", e.getStatus());
		}
		return true;
	}

	/**
	 * 定義値を読み込みます。
	 * @throws CoreException
	 */
	private void initializeValues() throws CoreException {
		// Reads the configuration currently held by DiscussPlugin; a CoreException from here
		// reaches createContents.
		DiscussConfiguration config = DiscussPlugin.getInstance().getDiscussConfiguration();

		this.setConfigurationToDisplay(config);
	}

	/**
	 * デフォルトの定義値を読み込みます。
	 * @throws CoreException
	 */
	private void initializeDefaults() throws CoreException {
		// Same display path as initializeValues, but from the default configuration.
		DiscussConfiguration config = DiscussPlugin.getInstance().getDefaultDiscussConfiguration();

		this.setConfigurationToDisplay(config);
	}

	/**
	 * 引数で渡された Configuration ({@link DiscussConfiguration}) をプリファレンス画面に表示します。
	 * @param config {@link DiscussConfiguration}
	 */
	private void setConfigurationToDisplay(DiscussConfiguration config) {
		// Copies each configuration field into its widget; these are the same nine fields that
		// storeValues reads back.
		this.txtfUrl.setText(config.getTranslatorSiteUrl());
		this.txtfType.setText(config.getTranslationType());
		this.txtfEJ.setText(config.getEnglishToJapanese());
		this.txtfJE.setText(config.getJapaneseToEnglish());
		this.txtfBefore.setText(config.getBeforeSource());
		// Setting the input makes the content provider's inputChanged adopt this Set, so later add
		// and delete clicks edit the configuration's Set itself.
		this.tvOther.setInput(config.getOtherParameters());
		this.txtfResultStartKey.setText(config.getTranslationResultStart());
		this.txtfResultEndKey.setText(config.getTranslationResultEnd());
		this.txtfWikiSiteUrl.setText(config.getWikiSiteUrl());
	}

	/**
	 * 定義情報を保存します。
	 * @throws CoreException
	 */
	private void storeValues() throws CoreException {
		// A fresh configuration is filled from the widgets rather than editing the one that was
		// loaded.
		DiscussConfiguration config = new DiscussConfiguration();
		config.setTranslatorSiteUrl(this.txtfUrl.getText());
		config.setTranslationType(this.txtfType.getText());
		config.setEnglishToJapanese(this.txtfEJ.getText());
		config.setJapaneseToEnglish(this.txtfJE.getText());
		config.setBeforeSource(this.txtfBefore.getText());
		// tvOther's input is the Set the content provider has been editing, so it already reflects
		// every add and delete.
		config.setOtherParameters((Set)this.tvOther.getInput());
		config.setTranslationResultStart(this.txtfResultStartKey.getText());
		config.setTranslationResultEnd(this.txtfResultEndKey.getText());
		config.setWikiSiteUrl(this.txtfWikiSiteUrl.getText());

		// A CoreException from storing reaches performOk, which reports it.
		DiscussPlugin.getInstance().storePreferences(config);
	}

	/**
	 * @see PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Only the display is reset; nothing is stored until performOk runs, and
		// super.performDefaults is skipped if loading the defaults fails.
		try {
			this.initializeDefaults();
			super.performDefaults();
		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), "Error", "Preference read error.", e.getStatus());
		}
	}

	/**
	 * {@link DiscussViewPreferencePage} 内で使用する専用の ControlListener です。
	 */
	private static class TblOtherControlListener implements ControlListener {


		/**
		 * References to the table and its two columns, captured at construction so the resize
		 * handler can size them without reaching into the page.
		 */
		private final Table tblOther;
		private final TableColumn columnName;
		private final TableColumn columnValue;

		TblOtherControlListener(Table tblOther, TableColumn columnName, TableColumn columnValue) {
			this.tblOther = tblOther;
			this.columnName = columnName;
			this.columnValue = columnValue;
		}

		public void controlMoved(ControlEvent e) {
		}

		/**
		 * Gives each column half the table width minus 2 pixels; a 300-pixel table yields two
		 * 148-pixel columns, 296 in total.
		 */
		public void controlResized(ControlEvent e) {
			Point p= this.tblOther.getSize();
			this.columnName.setWidth(p.x / 2 - 2);
			this.columnValue.setWidth(p.x / 2 - 2);
		}

	};

	/**
	 * {@link DiscussViewPreferencePage} 内で使用する SelectionListener です。
	 */
	private class OtherParameterAddButtonSelectionListener implements SelectionListener {

		public void widgetSelected(SelectionEvent e) {
			OtherParameterInputDialog dialog
				= new OtherParameterInputDialog(DiscussViewPreferencePage.this.getShell());
			// Only an OK result adds an entry; cancel leaves the Set unchanged.
			int result = dialog.open();
			if (result == Window.OK) {
				OtherParameterInfo info = new OtherParameterInfo();
				info.setName(dialog.getName());
				info.setValue(dialog.getValue());
				// The provider first removes any equal entry, so an entry equal to an existing one
				// replaces it, and then it refreshes the viewer.
				DiscussViewPreferencePage.this.otherParameterContentProvider.addOtherParameterInfo(info);
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
			// nothing to do
		}
	}
	/**
	 * {@link DiscussViewPreferencePage} 内で使用する SelectionListener です。
	 */
	private class OtherParameterDelButtonSelectionListener implements SelectionListener {

		public void widgetSelected(SelectionEvent e) {
			// The table was created with SWT.SINGLE, so at most one row is selected;
			// getFirstElement gives null when nothing is selected, and then nothing is deleted.
			ISelection selection = tvOther.getSelection();
			IStructuredSelection structured = (IStructuredSelection)selection;
			OtherParameterInfo info = (OtherParameterInfo)structured.getFirstElement();
			if (info != null) {
				DiscussViewPreferencePage.this.otherParameterContentProvider.removeOtherParameterInfo(info);
			}

		}

		public void widgetDefaultSelected(SelectionEvent e) {
			// nothing to do
		}
	}
}
