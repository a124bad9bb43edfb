/*
 * Modal JFace dialog that starts a discussion by asking for a title and the participating members.
 * The constructor builds a default title from the local member and the current time, and
 * createDialogArea uses FormLayout to place a pre-filled title field above a multi-select member
 * table. OK checks the trimmed title first and then that at least one member is selected, keeping
 * the dialog open on either error. On success it stores both values and closes, and the getters
 * return them.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist.MemberListContentProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist.MemberListLabelProvider;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * 会議開始ダイアログ。
 * 
 */
public class OpenDiscussionDialog extends Dialog {

    /** 議題。 */
    private String discussionTitle;
    /** 選択された参加者のリスト。 */
    private List selectedMemberList;

    /** 議題を入力するテキストウィジット。 */
    private Text txtfDiscussionTitle;
    /** メンバーリストのTable。 */
    private TableViewer tblMemberList;
    
    /** メンバーリスト。 */
    private MemberList memberList;

    /**
     * 新規議題ダイアログを作成する。
     * 
     * @param memberList メンバーリスト
     * @param parentShell 親コンテナのshell
     */
    public OpenDiscussionDialog(MemberList memberList, Shell parentShell) {
        super(parentShell);
        
        // Kept so createDialogArea can set it as the member table's input.
        this.memberList = memberList;

        // 自分自身を取得。
        Member myMember = memberList.getMyMember();
        // getMyMember() is used without a null check, so the list must already hold the local
        // member. The time is formatted as year, month, day, hour and minute with Japanese unit
        // characters, and it is taken when the dialog is created, not when OK is pressed.
        String date = new SimpleDateFormat("yyyy年MM月dd日HH時mm分").format(new Date());
        String groupName = myMember.getGroupName();
        // A null or empty group is dropped; otherwise it is wrapped in parentheses. Nickname N
        // with group G gives "N(G)(time)", and with no group gives "N(time)".
        groupName = groupName == null || groupName.length() == 0 ? "" : "(" + groupName + ")";
        discussionTitle = myMember.getNickName() + groupName + "(" + date + ")";
    }

    /**
     * 新規会議開始ダイアログの初期サイズを返す。
     * 
     * @see Dialog#getInitialSize()
     */
    protected Point getInitialSize() {
        // Initial size in pixels: 400 wide by 300 high.
        return new Point(400, 300);
    }
    
    /**
     * 新規会議開始ダイアログのshellの設定。
     * 
     * @param shell
     * @see Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
        // フレームワークに処理を任せる。
        super.configureShell(shell);
        
        // タイトル名をセットする。
        shell.setText("議論の開始");
        
        // アイコンを設定する。
        // The registry owns the image and disposes it with the display.
        shell.setImage(DiscussPlugin.getInstance().getImageRegistry().get("icons/ipmsg16.gif"));
    }
    
    /**
     * ダイアログの領域を作成する。
     * 
     * @param parent 親になるComposite
     * 
     * @return Control 作成した領域
     * @see Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // 共通領域の作成
        Composite composite = (Composite) super.createDialogArea(parent);
        
        // FormLayout lets each control attach to the dialog edges or to a sibling; the offsets
        // below are in pixels.
        FormLayout layout = new FormLayout();
        composite.setLayout(layout);
        
        // 議題入力フィールドの作成
        Label lblTitle = new Label(composite, SWT.NONE);
        lblTitle.setText("タイトル:");
        FormData frmDataLblName = new FormData();
        frmDataLblName.top = new FormAttachment(0, 10);
        frmDataLblName.left = new FormAttachment(0, 5);
        lblTitle.setLayoutData(frmDataLblName);
        
        this.txtfDiscussionTitle = new Text(composite, SWT.SINGLE | SWT.BORDER);
        FormData frmDataTxtfDiscussionTitle = new FormData();
        // The field starts 3 pixels higher than the label's top offset. It stretches from 5 pixels
        // right of the label to 5 pixels short of the right edge.
        frmDataTxtfDiscussionTitle.top = new FormAttachment(0, 7);
        frmDataTxtfDiscussionTitle.right = new FormAttachment(100, -5);
        frmDataTxtfDiscussionTitle.left = new FormAttachment(lblTitle, 5);
        txtfDiscussionTitle.setLayoutData(frmDataTxtfDiscussionTitle);
        // Pre-filled with the default title built in the constructor, which the user may edit.
        txtfDiscussionTitle.setText(this.discussionTitle);
        
        // Table(参加メンバー一覧)のラベル
        Label lblJoinMember = new Label(composite, SWT.NONE);
        lblJoinMember.setText("参加メンバー:");
        FormData frmDataJoinMember = new FormData();
        // Attached 12 pixels below the title label rather than the text field, so this row's
        // position depends on the label's height.
        frmDataJoinMember.top = new FormAttachment(lblTitle, 12);
        frmDataJoinMember.left = new FormAttachment(0, 5);
        frmDataJoinMember.right = new FormAttachment(100, -5);
        lblJoinMember.setLayoutData(frmDataJoinMember);
        
        // 参加者Tableの作成
        Table table = new Table(composite, 
                SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
        // MULTI selection lets the user choose several participants.
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("名前");
        column.setWidth(100);

        column = new TableColumn(table, SWT.LEFT, 1);
        column.setText("グループ");
        column.setWidth(100);

        column = new TableColumn(table, SWT.LEFT, 2);
        column.setText("ホスト");
        column.setWidth(100);
        
        // Tableを変化に応じて配置する
        FormData frmDataTable = new FormData();
        // The table takes all remaining space, 5 pixels below its label and 5 pixels inside the
        // left, right and bottom edges, so it grows with the dialog.
        frmDataTable.top = new FormAttachment(lblJoinMember, 5);
        frmDataTable.left = new FormAttachment(0, 5);
        frmDataTable.right = new FormAttachment(100, -5);
        frmDataTable.bottom = new FormAttachment(100, -5);
        table.setLayoutData(frmDataTable);
        
        tblMemberList = new TableViewer(table);
        tblMemberList.setContentProvider(new MemberListContentProvider(false));
        tblMemberList.setLabelProvider(new MemberListLabelProvider());
        // Both providers are set before the input, so the rows are built with them.
        tblMemberList.setInput(memberList);
        
        return composite;
    }

    /**
     * OKが押された時のイベント処理を行う。
     * 
     * @see Dialog#okPressed()
     */
    protected void okPressed() {
        // 議題を保持する。
        discussionTitle = txtfDiscussionTitle.getText();
        
        // 議題がなければ、検証エラー。
        discussionTitle = discussionTitle == null ? discussionTitle : discussionTitle.trim();
        // The trimmed text replaces the field even when a later check fails, so after a failed OK
        // and then Cancel, getDiscussionTitle returns that text rather than the default. A title
        // of only spaces counts as empty.
        if (discussionTitle == null || discussionTitle.length() == 0) {
            MessageDialog.openError(getShell(), "エラー", "議論のタイトルを入力してください。");
            return;
        }
        
        // 選択されたメンバーリストを保持。
        IStructuredSelection selection = (IStructuredSelection)tblMemberList.getSelection();
        // Checked only after the title passes; the dialog stays open and the selection is left as
        // it was.
        if (selection.isEmpty()) {
            MessageDialog.openError(getShell(), "エラー", "参加メンバーを一人以上入力してください。");
            return;
        }
        selectedMemberList = selection.toList();

        // ダイアログを閉じる。
        super.okPressed();
    }

    /**
     * 選択された議題のタイトルを返す。
     * 
     * @return String 選択された議題のタイトル
     */
    public String getDiscussionTitle() {
        // Before OK this is the generated default title; after OK it is the trimmed text from the
        // field.
        return discussionTitle;
    }

    /**
     * 選択された参加メンバーのListを返す。
     * 
     * @return selectedMemberList
     */
    public List getSelectedMemberList() {
        // Copies the selected members into a new LinkedList. Before a successful OK the field is
        // null, and the LinkedList constructor throws NullPointerException.
        return new LinkedList(selectedMemberList);
    }

}
