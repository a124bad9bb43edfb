/*
 * Modal JFace dialog that gathers recipients and message text. createDialogArea splits the area
 * with a vertical sash: a multi-select member table fed from the MemberList given to the
 * constructor sits above a word-wrapping text editor. Pressing OK requires at least one selected
 * member, then copies the selection and the document text into fields and closes. The two getters
 * read those fields, so they hold data only after the dialog has closed with OK.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.util.LinkedList;
import java.util.List;

import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist.MemberListContentProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist.MemberListLabelProvider;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 新しいメッセージを作るダイアログ。
 * 
 */
public class NewMessageDialog extends Dialog {

    /** ユーザの選択した送信先リスト。 */
    private List selectedMemberList;
    /** ユーザの入力したメッセージ。 */
    private String message;
    /** メンバーリスト。 */
    private MemberList memberList;

    /** メンバー一覧表示のTableViewer。 */
    private TableViewer tblMemberList;
    /** メッセージ入力用のViewer。 */
    private SourceViewer sendMessageViewer;

    /**
     * 新しいNewMessageDialogを作成する。
     * 
     * @param memberList メンバーリスト
     * @param parent 親のShell
     */
    public NewMessageDialog(MemberList memberList, Shell parent) {
        super(parent);
        // Kept for createMemberListPart, which sets it as the table input once the dialog area is
        // built.
        this.memberList = memberList;
    }

    /**
     * ダイアログの初期サイズを返す。
     * 
     * @return Point
     * @see Dialog#getInitialSize()
     */
    protected Point getInitialSize() {
        // Initial width and height in pixels: 330 by 280.
        return new Point(330, 280);
    }

    /**
     * 新規メッセージダイアログのshellの設定。
     * 
     * @param shell
     * @see Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
        // フレームワークに処理を任せる。
        super.configureShell(shell);
        
        // タイトル名をセットする。
        shell.setText("新規メッセージの作成");
        
        // アイコンを設定する。
        // The registry owns the image and disposes it with the display.
        shell.setImage(DiscussPlugin.getInstance().getImageRegistry().get("icons/ipmsg16.gif"));
    }
    
    /* (非 Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // 共通領域の作成
        Composite composite = (Composite) super.createDialogArea(parent);
        // The area returned by the superclass gets a single-column grid with no margins, so the
        // sash fills the dialog.
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 1;
        composite.setLayout(gridLayout);
        
        // The sash stacks its children in creation order, so the member table goes above the
        // message editor.
        SashForm sashForm = new SashForm(composite, SWT.VERTICAL);
        gridData = new GridData(GridData.FILL_BOTH);
        sashForm.setLayoutData(gridData);
        
        // 送信者リストの作成。
        createMemberListPart(sashForm);
        // 送信メッセージ入力パーツを生成。
        createMessageInputPart(sashForm);
        
        // The weights give the table 40% and the editor 60% of the height. The array length must
        // equal the number of sash children, so this call must come after both parts exist.
        sashForm.setWeights(new int[] {40, 60});
        
        return composite;
    }

    /**
     * メッセージ入力領域をつくる。
     * 
     * @param parent 親になるComposite
     */
    private void createMessageInputPart(Composite parent) {
        CompositeRuler sendMessageViewerRuler = new CompositeRuler();
        sendMessageViewer = new SourceViewer(parent, sendMessageViewerRuler, SWT.BORDER | SWT.V_SCROLL);

        StyledText sendTextWidget = sendMessageViewer.getTextWidget();
        sendTextWidget.setWordWrap(true);
        
        IDocument doc = new Document();
        // An empty Document is attached so okPressed can read the typed text through
        // getDocument().get().
        sendMessageViewer.setDocument(doc);
    }

    /**
     * メンバー一覧領域をつくる。
     * 
     * @param parent 親になるComposite
     */
    private void createMemberListPart(Composite parent) {
        // This local table shadows the field of the same name; the field receives the TableViewer
        // that wraps it further down. MULTI lets the user pick several recipients at once.
        Table tblMemberList = new Table(parent,
                SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
        tblMemberList.setHeaderVisible(true);
        tblMemberList.setLinesVisible(true);

        // Three left-aligned columns of 100 pixels each, for name, group and host, at indexes 0 to
        // 2.
        TableColumn column = new TableColumn(tblMemberList, SWT.LEFT, 0);
        column.setText("名前");
        column.setWidth(100);

        column = new TableColumn(tblMemberList, SWT.LEFT, 1);
        column.setText("グループ");
        column.setWidth(100);

        column = new TableColumn(tblMemberList, SWT.LEFT, 2);
        column.setText("ホスト");
        column.setWidth(100);

        this.tblMemberList = new TableViewer(tblMemberList);
        this.tblMemberList.setContentProvider(
                new MemberListContentProvider(false));
        this.tblMemberList.setLabelProvider(new MemberListLabelProvider());
        // The input is set last, after both providers, so the first rows are built with the
        // content and label providers in place.
        this.tblMemberList.setInput(memberList);
    }

    /* (非 Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // 送信先リストを取得
        IStructuredSelection selection = (IStructuredSelection) tblMemberList.getSelection();
        // 選択された送信先がなければ、検証エラー。
        if (selection.isEmpty()) {
            // The dialog stays open after the error so the user can pick a recipient; no fields
            // change.
            MessageDialog.openError(getShell(), "エラー", "送信相手を一人以上選択してください。");
            return;
        }
        // 送信先Listを取得
        selectedMemberList = selection.toList();
        
        // メッセージを保持。
        IDocument doc = sendMessageViewer.getDocument();
        // Read before super.okPressed, which closes the dialog and disposes its widgets.
        message = doc.get();

        // ダイアログを閉じる。
        super.okPressed();
    }

    /**
     * 選択された送信先リストを返す。
     * 
     * @return selectedMemberList
     */
    public List getSelectedMemberList() {
        // Returns a fresh LinkedList copy of the selection. If OK never succeeded the field is
        // null, and the LinkedList constructor throws NullPointerException.
        return new LinkedList(selectedMemberList);
    }

    /**
     * 入力されたメッセージを返す。
     * 
     * @return message
     */
    public String getMessage() {
        // Null until OK has succeeded; otherwise the raw document text, which may be empty because
        // only recipients are checked.
        return message;
    }

}
