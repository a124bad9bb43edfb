/*
 * Runs one discussion: it holds the discussion's id, title, member list, start and last-message
 * times and its code points, and builds its tab. The tab has a member table, a read-only log, an
 * input box and a code-point table. Outgoing actions (open, close, speaking, code points, the wiki
 * notice) are built as "${command id=...}" strings and go through sendMessage to every joined
 * member. Incoming messages and code points come in through messageReceived and codePointReceived,
 * which add to the log document and to the shared code-point list. createGUI must run before
 * setJoiningMembers, messageReceived, close or exportWiki, because those use the widgets it
 * builds.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.MemberListImpl;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist.CodePointCommandList;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist.CodePointCommandListContentProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.codepointlist.CodePointCommandListLabelProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist.MemberListContentProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.memberlist.MemberListLabelProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki.IWiki;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki.PukiWikiImpl;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.wiki.WikiException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.w3c.util.UUID;

/***********************************************************************
 * このクラスは議論一つの管理と実装を担当します。
 * このクラスは以下の責務を持っています。
 * <ul>
 * <li>議論に必要なGUIの生成と実装</li>
 * <li>実装した結果をGUIに反映させる</li>
 * <li>各メンバーに送信されたメッセージは議論に対するメッセージと
 *     判断して処理を行う</li>
 * <li>入力されたメッセージをIPメッセンジャー経由で送信する</li>
 * <li>議論の記録をWikiなどのシステムに出力する</li>
 * </ul>
 * 
 ***********************************************************************/
public class Discussion {

    // 議論を区別するID
    private String id;

    // 議論のタイトル
    private String discussionTitle;

    // 参加メンバーリスト
    private MemberListImpl joiningMemberList;

    // 議論を開始した時間
    private Date discussionStartTime;

    // 最終発言時間
    private Date lastDiscussionTime;

    // コードポイント
    private CodePointCommandList codePointCommandList;

    // 以下GUI

    // 議論画面用TabItem
    private CTabItem item;

    // 参加メンバーリスト表示用
    private TableViewer joiningMemberListViewer;

    // 議論画面表示用
    private SourceViewer receiveMessageViewer;

    // 送信メッセージ編集用
    private SourceViewer sendMessageViewer;

    /*******************************************************************
     * コンストラクタ
     * 
     ******************************************************************/
    public Discussion() {
        // Hands a newly generated UUID string to the id constructor, so each discussion made this
        // way has its own id, which every command string carries as its id attribute.
        this(new UUID().toString());
    }

    /*******************************************************************
     * コンストラクタ
     * 
     * @param id
     * 
     ******************************************************************/
    public Discussion(String id) {
        this.id = id;
        this.joiningMemberList = new MemberListImpl();
        this.codePointCommandList = new CodePointCommandList();
        // Both times start at construction; only messageReceived moves lastDiscussionTime forward
        // later.
        this.discussionStartTime = new Date();
        this.lastDiscussionTime = new Date();
    }

    /*******************************************************************
     * 議論のIDを取得します。
     * 
     * @return 議論のID
     * 
     ******************************************************************/
    public String getId() {
        return this.id;
    }

    /*******************************************************************
     * 議論のタイトルを取得します。
     * 
     * @return タイトル名
     * 
     ******************************************************************/
    public String getDiscussionTitle() {
        return this.discussionTitle;
    }

    /*******************************************************************
     * 議論のタイトル名をセットします。
     * 
     * @param discussionTitle
     *            タイトル名
     * 
     ******************************************************************/
    public void setDiscussionTitle(String discussionTitle) {
        this.discussionTitle = discussionTitle;
    }

    /*******************************************************************
     * 参加メンバーリストを取得します。
     * 
     * @return MemberList 議論に参加しているメンバー
     * 
     ******************************************************************/
    public MemberList getJoiningMemberList() {
        return this.joiningMemberList;
    }

    /*******************************************************************
     * 参加メンバーリストをセットします。 GUIが初期化されていないとIllegalStateExceptionを発生します。
     * 
     * @param joiningMembers
     * 
     ******************************************************************/
    public void setJoiningMembers(List joiningMembers) {
        // The viewer field is set only by createJoiningMemberListPanel, so this check fails until
        // the GUI is built. The list is cleared first, so a second call replaces the members
        // rather than appending to them.
        if (this.joiningMemberListViewer != null) {
            this.joiningMemberList.clear();
            Iterator iter = joiningMembers.iterator();
            while (iter.hasNext()) {
                // Each element must be a Member; any other type throws ClassCastException after
                // the clear, leaving the list partly filled.
                Member member = (Member) iter.next();
                this.joiningMemberList.add(member);
            }
        } else {
            throw new IllegalStateException("GUI not initialized.");
        }
    }

    /*******************************************************************
     * @return Returns the discussionStartTime.
     * 
     ******************************************************************/
    public Date getDiscussionStartTime() {
        return this.discussionStartTime;
    }

    /*******************************************************************
     * @return Return the lastDiscussionTime.
     * 
     ******************************************************************/
    public Date getLastDiscussionTime() {
        return this.lastDiscussionTime;
    }

    /*******************************************************************
     * Discussionを保持するGUIを作成します。
     * 
     * @param tabFolder
     * 
     ******************************************************************/
    public void createGUI(final CTabFolder tabFolder) {

        // 以下の処理はUIスレッドで実装する必要があるので、syncExecを呼び出します。
        tabFolder.getDisplay().syncExec(new Runnable() {
            // syncExec blocks the caller until the tab is built on the display thread, so the
            // widget fields are set when createGUI returns.
            public void run() {
                item = new CTabItem(tabFolder, SWT.NONE);
                // Storing this Discussion as the tab's data lets code that only holds the CTabItem
                // get back to its discussion.
                item.setData(Discussion.this);
                // The tab text is copied from discussionTitle at this moment; a later
                // setDiscussionTitle does not change it.
                item.setText(discussionTitle);

                // メンバパネルと議論パネルを生成する
                SashForm sashForm = new SashForm(tabFolder, SWT.HORIZONTAL);
                // Sash children take their places in the order they are created, so the member
                // list is on the left and gets the first weight (20), and the discussion panel
                // gets 80.
                createJoiningMemberListPanel(sashForm);
                createDiscussionPanel(sashForm);
                sashForm.setWeights(new int[] { 20, 80 });

                // The sash becomes the tab's content only after both panels exist inside it.
                item.setControl(sashForm);

                // 新しく作ったTabItemを選択した状態にします。
                tabFolder.setSelection(item);
            }
        });
    }

    /*******************************************************************
     * 議論パネルを作成します。
     * 
     * @param parent
     *            parentパネル
     * 
     ******************************************************************/
    private void createDiscussionPanel(Composite parent) {

        // The speak panel is created first, so it takes the left 80 and the code-point table the
        // right 20.
        SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
        createSpeakPanel(sashForm);
        createMarkerListPanel(sashForm);
        sashForm.setWeights(new int[] { 80, 20 });
    }

    /*******************************************************************
     * マーカリストパネルを作成します。
     * 
     * @param parent
     *            parentパネル
     * 
     ******************************************************************/
    private void createMarkerListPanel(Composite parent) {

        // マーカリストコンポーネント生成
        Composite composite = GUIUtils.createParentPanel(parent);
        Table table = GUIUtils.createTable(composite);
        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("コメント");
        column.setWidth(100);
        column = new TableColumn(table, SWT.LEFT, 1);
        column.setText("ファイル名");
        column.setWidth(100);
        column = new TableColumn(table, SWT.LEFT, 2);
        column.setText("位置");
        column.setWidth(100);

        // TableViewerを設定する
        TableViewer markerListViewer = new TableViewer(table);
        markerListViewer.setContentProvider(new CodePointCommandListContentProvider());
        markerListViewer.setLabelProvider(new CodePointCommandListLabelProvider());
        // The input is the same list object that codePointReceived adds to and that close and
        // formatForWiki iterate, so the table and the marker cleanup work on one collection.
        markerListViewer.setInput(this.codePointCommandList);

        // ダブルクリック時の動作を設定
        markerListViewer.addDoubleClickListener(new MarkerListDoubleClickListenerImpl());
    }

    /*******************************************************************
     * スピークパネルを作成します。
     * 
     * @param parent
     *            parentパネル
     * 
     ******************************************************************/
    private void createSpeakPanel(Composite parent) {

        SashForm sashForm = new SashForm(parent, SWT.VERTICAL);

        // 受信メッセージ表示用コンポーネント生成
        CompositeRuler receiveMessageViewerRuler = new CompositeRuler();
        // The received-message viewer is read-only and wraps words; text reaches it only through
        // messageReceived replacing the whole document.
        this.receiveMessageViewer = new SourceViewer(sashForm, receiveMessageViewerRuler, SWT.V_SCROLL
                | SWT.BORDER);
        StyledText textWidget = this.receiveMessageViewer.getTextWidget();
        textWidget.setWordWrap(true);
        textWidget.setEditable(false);

        // ドキュメントのセットアップ
        IDocument doc = new Document();
        // The partitioner splits the log into header and URL partitions. It is set on the document
        // and connected before setDocument, so the viewer configuration sees partitions from the
        // start.
        IDocumentPartitioner partitioner = new FastPartitioner(new ReceivedMessagePartitionScanner(),
                new String[] { ReceivedMessagePartitionScanner.TOKEN_HEADER, ReceivedMessagePartitionScanner.TOKEN_URL });
        doc.setDocumentPartitioner(partitioner);
        partitioner.connect(doc);

        // ドキュメントのセットアップ
        this.receiveMessageViewer.configure(new ReceiveMessageViewerConfiguration());
        this.receiveMessageViewer.setDocument(doc);

        // 受信メッセージ表示部にマウスリスナを登録します。
        textWidget.addMouseListener(new ReceivedMessageViewerMouseListenerImpl(textWidget, doc));

        // 送信メッセージ編集用コンポーネント生成
        CompositeRuler sendMessageViewerRuler = new CompositeRuler();
        // The send viewer has a plain Document with no partitioner; its text is read and cleared
        // by sendDiscussionMessage.
        this.sendMessageViewer = new SourceViewer(sashForm, sendMessageViewerRuler, SWT.V_SCROLL | SWT.BORDER);
        StyledText sendTextWidget = this.sendMessageViewer.getTextWidget();
        sendTextWidget.setWordWrap(true);
        this.sendMessageViewer.setDocument(new Document());
        sendTextWidget.addKeyListener(new SendKeyListener());

        // 各コンポーネントの大きさを指定します。
        sashForm.setWeights(new int[] { 70, 30 });
    }

    /*******************************************************************
     * 参加メンバーリストパネルをセットアップします。
     * 
     * @param parent
     *            親パネル
     * 
     ******************************************************************/
    public void createJoiningMemberListPanel(Composite parent) {

        // メンバリストコンポーネント生成
        Composite composite = GUIUtils.createParentPanel(parent);
        Table table = GUIUtils.createTable(composite);
        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("名前");
        column.setWidth(100);
        column = new TableColumn(table, SWT.LEFT, 1);
        column.setText("グループ");
        column.setWidth(100);
        column = new TableColumn(table, SWT.LEFT, 2);
        column.setText("ホスト");
        column.setWidth(100);

        // TableViewerを設定する
        this.joiningMemberListViewer = new TableViewer(table);
        this.joiningMemberListViewer.setContentProvider(new MemberListContentProvider(true));
        this.joiningMemberListViewer.setLabelProvider(new MemberListLabelProvider());
        this.joiningMemberListViewer.setInput(getJoiningMemberList());
    }

    /*******************************************************************
     * GUIの廃棄処理をします。
     * 
     ******************************************************************/
    private void destroyGUI() {
        // item is only set by createGUI, so this needs the GUI to have been built first.
        this.item.dispose();
    }

    /*******************************************************************
     * <p>
     * 指定されたメンバーを脱退させます。また、同時にメンバーリストから削除します。
     * 
     * @param member
     *            脱退させるメンバー
     * 
     ******************************************************************/
    public void leaveMember(Member member) {
        // After removal the member no longer receives anything from sendMessage, because every
        // send iterates this list.
        this.joiningMemberList.remove(member);
    }

    /*******************************************************************
     * <p>
     * 議論の終了処理。各メンバーに議論の終了を通知し、GUIを破棄します。
     * 
     ******************************************************************/
    public void close() {

        // 議論終了を参加メンバーに通知します。(コマンド送信)
        sendDiscussCloseCommand();

        // 登録されたマーカーを削除します。
        Iterator iter = this.codePointCommandList.getCodePointCommandList().iterator();
        // The close command is sent before anything is torn down, while the member list still
        // holds the recipients. A CoreException on one marker is printed and the loop goes on with
        // the next, so one failure does not keep the others.
        while (iter.hasNext()) {
            try {
                CodePointCommand command = (CodePointCommand) iter.next();
                IMarker marker = command.getMarker();
                marker.delete();
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        // 議論に使用されたGUIを廃棄します。
        destroyGUI();
    }

    /*******************************************************************
     * 発言内容を送信します。
     * 
     ******************************************************************/
    private void sendDiscussionMessage() {

        // The whole input text is sent as one message; empty text sends nothing and leaves the box
        // unchanged.
        String message = this.sendMessageViewer.getDocument().get();
        if (message != null && message.length() > 0) {
            sendDiscussionMessageCommand(message);
            // The input is cleared after the send call returns. sendMessage catches per-member
            // IOExceptions, so the text is cleared even if some members were not reached.
            this.sendMessageViewer.getDocument().set("");
        }
    }

    /*********************************************************
     * 
     * メッセージを受信しました。
     * 
     *********************************************************/
    public void messageReceived(final TranslatedMessage translatedMessage) {
        // The document and view are updated on the receive viewer's display thread, and the caller
        // waits until the update is done.
        this.receiveMessageViewer.getControl().getDisplay().syncExec(new Runnable() {
            public void run() {

                // メッセージ情報、送信者情報を取得する
                Message message = translatedMessage.getMessage();

                // Builds the header from the message time, sender nickname and group. For example,
                // a message at 14:03:21 from nickname "nick" in group "dev", translated, gives
                // "[14:03:21] nick(dev)の発言: <translated>". A null or empty group drops the
                // parentheses.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                String time = formatter.format(message.getDate());
                String groupName = message.getSender().getGroupName();
                groupName = (groupName != null && groupName.length() > 0) ? "(" + groupName + ")" : "";
                String translated = (translatedMessage.isTranslated()) ? "<translated>" : "";
                String header = "[" + time + "] " + message.getSender().getNickName() + groupName + "の発言: "
                        + translated;
                // The log is rebuilt as one string. A newline goes before the new entry only when
                // the log already has text, so the first entry does not start with a blank line.
                String doc = receiveMessageViewer.getDocument().get();
                if (doc.length() != 0) {
                    doc = doc + "\n";
                }
                // A translated message shows the translated body; otherwise the body with its
                // command header removed.
                String body = translatedMessage.isTranslated() ? translatedMessage.getTranslatedBody() : message
                        .getBodyWithoutCommands();
                doc = doc + header + "\n" + body;
                receiveMessageViewer.getDocument().set(doc);

                // The header is never empty, so len is at least 1 and len - 1 is the last
                // character, which scrolls the view to the newest entry.
                int len = doc.length();
                receiveMessageViewer.revealRange(len - 1, 0);

                // Only this method moves lastDiscussionTime forward, so it records the last
                // received message, not the last one sent.
                lastDiscussionTime = new Date();
            }
        });
    }

    /*********************************************************
     * コードポイントを登録します。
     * 
     * @param discussionCommand
     *            議論コマンド
     * 
     *********************************************************/
    public void codePointReceived(final DiscussionCommand discussionCommand) {

        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot workspaceRoot = workspace.getRoot();

            String projectName = discussionCommand.getProject();
            // A project name with no match in the workspace gives null, and the code point is
            // dropped without a marker or a list entry.
            IProject project = getProject(workspaceRoot, projectName);

            if (project != null) {
                // The path attribute is taken as relative to the project found above.
                IPath path = new Path(discussionCommand.getPath());
                IFile iFile = project.getFile(path);
                final IResource resource = iFile.getAdapter(IResource.class);
                if (resource != null) {

                    // Marker creation and attribute setting run inside one workspace operation.
                    // AVOID_UPDATE lets the workspace batch the resource change notifications
                    // until the runnable ends.
                    IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
                        public void run(IProgressMonitor monitor) throws CoreException {
                    
                            try {
                                IMarker marker = resource
                                        .createMarker("jp.norveto.eclipse.plugins.ipmsg.discuss.codepoint");
                    
                                Map map = new HashMap();
                                // Offset, length and line arrive as decimal strings. For offset
                                // "120" and length "15" the marker spans characters 120 to 135.
                                int offset = Integer.parseInt(discussionCommand.getOffset());
                                int length = Integer.parseInt(discussionCommand.getLength());
                                int line = Integer.parseInt(discussionCommand.getLine());
                                String comment = discussionCommand.getComment();
                                MarkerUtilities.setCharStart(map, offset);
                                MarkerUtilities.setCharEnd(map, offset + length);
                                MarkerUtilities.setMessage(map, comment);
                                MarkerUtilities.setLineNumber(map, line + 1);
                                marker.setAttributes(map);

                                // The command is added to the shared list only after its marker
                                // has its attributes. A CoreException from createMarker or
                                // setAttributes skips the add, so every list entry has a marker
                                // for close to delete.
                                CodePointCommand codePointCommand = new CodePointCommand(discussionCommand, marker);
                                codePointCommandList.add(codePointCommand);
                            } catch (CoreException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    resource.getWorkspace().run(runnable, null, IWorkspace.AVOID_UPDATE, null);
                }
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /*******************************************************************
     * 指定したワークスペースの指定された名前のIProjectを返します。
     * 
     * @param workspaceRoot
     *            ワークスペースのルート
     * @param projectName
     *            プロジェクトの名前
     * @return IProject インスタンス
     * 
     ******************************************************************/
    private IProject getProject(IWorkspaceRoot workspaceRoot, String projectName) {

        // A linear scan with an exact, case-sensitive name match; the first match is returned and
        // null when none matches.
        IProject[] projects = workspaceRoot.getProjects();
        for (int i = 0; i < projects.length; i++) {
            if (projects[i].getName().equals(projectName)) {
                return projects[i];
            }
        }
        return null;
    }

    /*********************************************************
     * 談話の開始を通知します。
     * 
     *********************************************************/
    public void sendDiscussOpenCommand() {
        // Sends the open command to every member in the list at call time, so members should be
        // set before this is called.
        String command = createDiscussOpenCommand();
        sendMessage(command);
    }

    /*********************************************************
     * 談話の終了を通知します。
     * 
     *********************************************************/
    private void sendDiscussCloseCommand() {
        String command = createDiscussCloseCommand();
        sendMessage(command);
    }

    /*********************************************************
     * 談話の発言をするメッセージを送信します。
     * 
     * @param message
     *            メッセージ文字列
     * 
     *********************************************************/
    private void sendDiscussionMessageCommand(String message) {
        String command = createDiscussSendMessageCommand(message);
        sendMessage(command);
    }

    /*********************************************************
     * メッセージを送信します。
     * 
     * @param body
     *            メッセージ
     * 
     *********************************************************/
    private void sendMessage(String body) {
        // One send per joined member, addressed by host address. An IOException for one member is
        // printed and the loop goes on with the rest, and an empty list sends nothing.
        Iterator iter = getJoiningMemberList().getMembers().iterator();
        while (iter.hasNext()) {
            Member member = (Member) iter.next();
            try {
                IPMessengerCore.sendMessage(member.getHostAddress(), body, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*********************************************************
     * コードポイントを送信します。
     * 
     * @param comment
     *            コメント
     * @param project
     *            プロジェクト
     * @param path
     *            パス
     * @param offset
     *            オフセット
     * @param length
     *            文字数
     * @param line
     *            行数
     * 
     *********************************************************/
    public void sendCodePoint(String comment, String project, String path, int offset, int length, int line) {
        String command = createCodePointCommand(comment, project, path, offset, length, line);
        sendMessage(command);
    }

    /*********************************************************
     * 談話開始コマンドを生成します。
     * 
     * @return String 談話開始コマンド
     * 
     *********************************************************/
    private String createDiscussOpenCommand() {
        // Member entries are joined with commas and each entry is userName.hostName. For two
        // members "a"@"h1" and "b"@"h2" this gives members="a.h1,b.h2" in ${discuss.open id="..."
        // title="..." members="a.h1,b.h2"}.
        String members = "";
        boolean first = true;
        Iterator iter = getJoiningMemberList().getMembers().iterator();
        while (iter.hasNext()) {
            Member member = (Member) iter.next();
            if (!first) {
                members = members + ",";
            } else
                first = false;

            members = members + member.getUserName() + "." + member.getHostName();
        }

        // Quotes in the title become &quot; so they cannot end the quoted value early; the title
        // must be set before this is called, because replace is called on it.
        return "${" + DiscussionCommand.COMMAND_OPEN + " " + DiscussionCommand.ATTRIBUTE_ID + "=\"" + getId() + "\" "
                + DiscussionCommand.ATTRIBUTE_TITLE + "=\"" + getDiscussionTitle().replace("\"", "&quot;") + "\" "
                + DiscussionCommand.ATTRIBUTE_MEMBERS + "=\"" + members + "\"}";
    }

    /*********************************************************
     * 談話終了コマンドを生成します。
     * 
     * @return 談話終了コマンド
     * 
     *********************************************************/
    private String createDiscussCloseCommand() {
        // Only the id is needed to close, for example ${discuss.close id="..."}.
        return "${" + DiscussionCommand.COMMAND_CLOSE + " " + DiscussionCommand.ATTRIBUTE_ID + "=\"" + getId() + "\"}";
    }

    /*********************************************************
     * 談話で発言をするコマンドを生成します。
     * 
     * @param message
     *            話すメッセージ
     * @return 談話発言コマンド
     * 
     *********************************************************/
    private String createDiscussSendMessageCommand(String message) {
        // The message text follows the closing brace directly with no separator, so the receiver
        // splits the command from the body at the brace.
        return "${" + DiscussionCommand.COMMAND_SEND + " " + DiscussionCommand.ATTRIBUTE_ID + "=\"" + getId() + "\"}"
                + message;
    }

    /*********************************************************
     * コードポイントを通知するコマンドを生成します。
     * 
     * @param comment
     *            コメント
     * @param project
     *            プロジェクト
     * @param path
     *            パス
     * @param offset
     *            オフセット
     * @param length
     *            文字列
     * @param line
     *            行数
     * @return コードポイントコマンド
     * 
     *********************************************************/
    private String createCodePointCommand(String comment, String project, String path, int offset, int length, int line) {
        // The numbers are written in decimal, because codePointReceived reads them back with
        // Integer.parseInt. A quote in the comment goes as &quot;, which the receiver turns back.
        return "${" + DiscussionCommand.COMMAND_CODE + " " + DiscussionCommand.ATTRIBUTE_ID + "=\"" + getId() + "\" "
                + DiscussionCommand.ATTRIBUTE_COMMENT + "=\"" + comment.replace("\"", "&quot;") + "\" "
                + DiscussionCommand.ATTRIBUTE_PROJECT + "=\"" + project + "\" "
                + DiscussionCommand.ATTRIBUTE_PATH + "=\"" + path + "\" "
                + DiscussionCommand.ATTRIBUTE_OFFSET + "=\"" + offset + "\" "
                + DiscussionCommand.ATTRIBUTE_LENGTH + "=\"" + length + "\" "
                + DiscussionCommand.ATTRIBUTE_LINE + "=\"" + line + "\"}";
    }

    /**********************************************************
     * 
     * このメソッドは議論の内容をWikiに出力します。
     * 
     **********************************************************/
    public void exportWiki() {
         // A new wiki client is built from the current plugin configuration, and the whole
         // received log goes through formatForWiki before a page is created under "FrontPage" with
         // the discussion title.
         try {
             IWiki wiki = createDefaultWiki();
             String log = this.receiveMessageViewer.getDocument().get();
             log = formatForWiki(log);
             String url = wiki.createNewPage("FrontPage", this.discussionTitle, log);

            // The returned page URL is announced to the members as an ordinary discussion message.
            // If the wiki call throws, the exception is printed and no announcement is sent.
            String body = "議事録をWikiに出力しました。\n" + url;

            sendDiscussionMessageCommand(body);
        } catch (WikiException e) {
            e.printStackTrace();
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /**********************************************************
     * 
     * このメソッドはログを元にWiki用のフォーマットを実行します。
     * 
     * @param log
     *            ログ
     * @return Wiki用フォーマットが実行された後のログ
     * 
     **********************************************************/
    private String formatForWiki(String log) {

        // Builds the page in sections: a summary (title, start time, export time, members), then
        // the log, then a code-point table only when code points exist.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("*** 概要").append("\n");
            sb.append("- タイトル: " + discussionTitle + "\n");
            sb.append("- 開始日時: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(this.discussionStartTime)
                    + "\n");
            sb.append("- 出力日時: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\n");

            String members = "";
            boolean first = true;
            Iterator iter = this.joiningMemberList.getMembers().iterator();
            while (iter.hasNext()) {
                Member member = (Member) iter.next();

                String groupName = member.getGroupName();
                // Members are listed as nickname plus an optional "(group)", separated by ", ",
                // for example "nick(dev), other".
                groupName = groupName != null && groupName.length() != 0 ? "(" + groupName + ")" : "";

                if (first) {
                    members = members + member.getNickName() + groupName;
                    first = false;
                } else {
                    members = members + ", " + member.getNickName() + groupName;
                }
            }

            sb.append("- 参加メンバー: " + members + "\n");

            // Create log
            sb.append("*** ログ").append("\n");

            StringReader sr = new StringReader(log);
            BufferedReader br = new BufferedReader(sr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // Headers written by messageReceived start with "[", so each message gets a blank
                // line before it. A body line that starts with "[" also gets one. Every line is
                // written with one leading space.
                if (line.startsWith("[")) {
                    sb.append("\n");
                }
                sb.append(" " + line + "\n");
            }
            br.close();

            List codePointList = this.codePointCommandList.getCodePointCommandList();
            // With no code points the whole section, heading and table header row included, is
            // left out.
            if (codePointList.size() != 0) {
                sb.append("*** コードポイント").append("\n");
                sb.append("|コメント|ファイル|位置|h").append("\n");

                Iterator iter1 = codePointList.iterator();
                while (iter1.hasNext()) {
                    CodePointCommand codePointCommand = (CodePointCommand) iter1.next();

                    DiscussionCommand command = codePointCommand.getDiscussionCommand();
                    // Each row shows comment, project/path and position. The stored line is
                    // zero-based, so line "9", offset "120", length "15" prints "line:10
                    // offset:120 length:15".
                    sb.append("|" + command.getComment() + "|" + command.getProject() + "/" + command.getPath()
                            + "|line:" + (Integer.parseInt(command.getLine()) + 1) + " offset:" + command.getOffset()
                            + " length:" + command.getLength() + "|\n");
                }
            }

            return sb.toString();
        } catch (IOException e) {
            // Reading from a StringReader should not fail, so an IOException is rethrown unchecked
            // with the original as its cause.
            throw (IllegalStateException) new IllegalStateException().initCause(e);
        }
    }

    /**********************************************************
     * Wikiを作成します。
     * 
     * @return Wiki
     * 
     **********************************************************/
    private IWiki createDefaultWiki() throws CoreException {
        // The configuration is read from the plugin instance on each call, so changes to it apply
        // to the next export.
        DiscussConfiguration config = DiscussPlugin.getInstance().getDiscussConfiguration();
        return new PukiWikiImpl(config);
    }

    /*******************************************************************
     * <p>
     * マーカリストをダブルクリックしたときの動作を決定するクラスです。
     * ダブルクリックすると、対応するソースを編集モードで開きます。
     * 
     ******************************************************************/
    private static class MarkerListDoubleClickListenerImpl implements IDoubleClickListener {

        /**
         * Static, so the listener keeps no reference to its Discussion; everything it needs comes
         * from the selected CodePointCommand.
         */
        MarkerListDoubleClickListenerImpl() {

        }

        public void doubleClick(DoubleClickEvent event) {
            try {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                // Only the first selected entry is opened, even when several are selected.
                CodePointCommand command = (CodePointCommand) selection.getFirstElement();
                IMarker marker = command.getMarker();
                IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                // The editor is opened at the marker's position without being activated; a
                // PartInitException is printed and nothing else happens.
                IDE.openEditor(activePage, marker, false);
            } catch (PartInitException e) {
                e.printStackTrace();
            }
        }
    }

    /*******************************************************************
     * Ctrl + Sで発言内容を送信するようにキーバインドします。
     * 
     ******************************************************************/
    private class SendKeyListener implements KeyListener {

        SendKeyListener() {
        }

        /**
         * Nothing happens on key press; sending is done on key release.
         */
        public void keyPressed(KeyEvent event) {
        }

        /**
         * stateMask must equal CTRL exactly, so Ctrl+Shift+S or Ctrl+Alt+S does not send. keyCode
         * is compared with the lowercase character 's'.
         */
        public void keyReleased(KeyEvent event) {
            // 発言内容を送信する
            if (event.stateMask == SWT.CTRL && event.keyCode == 's') {
                sendDiscussionMessage();
                // Setting doit to false asks SWT not to process the key event any further once the
                // message has been sent.
                event.doit = false;
            }
        }
    }
}
