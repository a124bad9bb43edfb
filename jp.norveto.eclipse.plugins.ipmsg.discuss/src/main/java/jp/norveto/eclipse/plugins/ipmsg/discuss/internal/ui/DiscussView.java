/*
 * Eclipse view that holds a tab folder with a general-message tab, a discussion-list tab and one
 * more tab for each discussion that Discussion.createGUI adds. init builds the toolbar and menu
 * actions, registers an IP Messenger listener and starts the core. Each incoming Message goes to
 * dispatchMessage, which routes discussion commands to the Discussion whose id matches and shows
 * anything else in the general list. The actions call back into the public methods. Those that act
 * on a discussion use the Discussion stored as data on the selected tab, and dispose closes every
 * discussion before it detaches from and stops the core.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.IPMessengerListener;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.eclipse.plugins.ipmsg.MemberList;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussConfiguration;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator.ITranslator;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator.TranslatorExciteImpl;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator.TranslatorUtil;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.CloseAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.ExportWikiAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.NewMessageAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.OpenAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.TranslateEnToJaAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action.TranslateJaToEnAction;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist.DiscussionList;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist.DiscussionListContentProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.discussionlist.DiscussionListLabelProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist.MessageList;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist.MessageListContentProvider;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.messagelist.MessageListLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * 議論ビュークラス。
 */
public class DiscussView extends ViewPart {
	/** Id. */
	public static final String ID = "jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView";
	
	/** 議論モデル。 */
	private DiscussionList discussionList = new DiscussionList();
	
	/** メインタブ。 */
	private CTabFolder mainTabFolder;
	
	/** メッセージリスナ。 */
	private IPMessengerListener listener;

	/** 英語を日本語に翻訳するかどうか。 */
	private boolean translateEnToJa = false;

	/** 日本語を英語に翻訳するかどうか。 */
	private boolean translateJaToEn = false;
	
	/** 一般メッセージ一覧テーブルビューア。 */
	private TableViewer messageListViewer;

	/** 一般メッセージ表示エリア。 */
	private SourceViewer receiveMessageViewer;
	
	/** 一般メッセージリストモデル。 */
	private MessageList generalMessageList = new MessageList();
	
	/**
	 * メイン領域を作成します。
	 * @param parent 親コンポジット
	 */
	public void createPartControl(Composite parent) {
		// The wrapper with FillLayout lets the tab folder take the whole view area.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		
		mainTabFolder = new CTabFolder(composite, SWT.BORDER);
		
		createGeneralMessageListTabPanel(mainTabFolder);
		
		// The general tab is created first, so index 0 in setSelection below is that tab.
		createDiscussListTabPanel(mainTabFolder);
		
		// 一般メッセージタブを表示
		mainTabFolder.setSelection(0);
	}

	/**
	 * 一般メッセージ一覧タブ領域を作成します。
	 * @param mainTabFolder メインタブフォルダ
	 */
	private void createGeneralMessageListTabPanel(CTabFolder mainTabFolder) {
		// The sash form is created as a child of the tab folder, as CTabItem.setControl requires,
		// and is attached to the item only after both panes exist.
		CTabItem item = new CTabItem(mainTabFolder, SWT.NONE);
		item.setText("一般メッセージ");
		
		// メッセージリスト
		SashForm sashForm = new SashForm(mainTabFolder, SWT.HORIZONTAL);
		// SashForm lays out panes in creation order, so the list is the left pane and the weights
		// 40/60 give it 40% of the width.
		createGeneralMessageListPart(sashForm);
		
		// メッセージ表示エリア
		createGeneralMessageInputPart(sashForm);
		
		sashForm.setWeights(new int[] {40, 60});
		
		item.setControl(sashForm);
	}
	
	/**
	 * 受信メッセージ表示を作成します。
	 * @param parent 親コンポジット 
	 */
	private void createGeneralMessageInputPart(Composite parent) {
		CompositeRuler receiveMessageViewerRuler = new CompositeRuler();
		// The viewer is read-only with word wrap; openMessage replaces its whole document text
		// each time a message is opened.
		receiveMessageViewer = new SourceViewer(parent, receiveMessageViewerRuler,
				SWT.BORDER | SWT.V_SCROLL);
		StyledText textWidget = receiveMessageViewer.getTextWidget();
		textWidget.setWordWrap(true);
		textWidget.setEditable(false);
		IDocument doc = new Document();
		// The partitioner splits the text into header and URL partitions using
		// ReceivedMessagePartitionScanner; these two token types are the only legal content types
		// besides the default one.
		IDocumentPartitioner partitioner = new FastPartitioner(
				new ReceivedMessagePartitionScanner(),
				new String[] {
						ReceivedMessagePartitionScanner.TOKEN_HEADER,
						ReceivedMessagePartitionScanner.TOKEN_URL
				});
		doc.setDocumentPartitioner(partitioner);
		partitioner.connect(doc);
		receiveMessageViewer.configure(new ReceiveMessageViewerConfiguration());
		receiveMessageViewer.setDocument(doc);
		// The mouse listener gets the widget and the same document the viewer shows.
		textWidget.addMouseListener(new ReceivedMessageViewerMouseListenerImpl(textWidget, doc));
	}

	/**
	 * メッセージリストを作成します。
	 * @param parent 親コンポジット
	 */
	private void createGeneralMessageListPart(Composite parent) {
		Composite composite = GUIUtils.createParentPanel(parent);
		Table table = GUIUtils.createTable(composite);
		// Four columns at fixed indices 0–3; the label provider fills cells by column index, so
		// order and indices must stay in step with it.
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("種別");
		column.setWidth(40);
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText("未読");
		column.setWidth(40);
		column = new TableColumn(table, SWT.LEFT, 2);
		column.setText("時間");
		column.setWidth(80);
		column = new TableColumn(table, SWT.LEFT, 3);
		column.setText("名前");
		column.setWidth(100);
		
		// 内容を設定
		messageListViewer = new TableViewer(table);
		messageListViewer.setContentProvider(new MessageListContentProvider());
		messageListViewer.setLabelProvider(new MessageListLabelProvider());
		messageListViewer.setInput(generalMessageList);

		// リスナを登録
		messageListViewer.addPostSelectionChangedListener(
				new MessageListViewerSelectionListenerImpl(this));		
	}
	
	/**
	 * 議論一覧タブ領域を作成します。
	 * @param mainTabFolder メインタブフォルダ
	 */
	private void createDiscussListTabPanel(CTabFolder mainTabFolder) {
		CTabItem item = new CTabItem(mainTabFolder, SWT.NONE);
		item.setText("議論一覧");
		
		// The table is the tab's control directly, so it must be created with the folder as
		// parent.
		Table table = GUIUtils.createTable(mainTabFolder);
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("名前");
		column.setWidth(300);
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText("開始日時");
		column.setWidth(100);
		
		// 内容を設定
		TableViewer discussListViewer = new TableViewer(table);
		discussListViewer.setContentProvider(new DiscussionListContentProvider());
		discussListViewer.setLabelProvider(new DiscussionListLabelProvider());
		discussListViewer.setInput(this.discussionList);
		
		item.setControl(table);
	}
	
	/**
	 * フォーカスを設定します。
	 */
	public void setFocus() {
	}

	/**
	 * 初期化 Override.
	 * @param site サイト
	 * @param memento メメント
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// The listener is registered before IPMessengerCore.init(), so the view is subscribed by
		// the time the core starts. An IOException from this block is only reported in a dialog
		// and is not turned into PartInitException, so the view still opens without network
		// access.
		try {
			super.init(site, memento);
			createAction(site);
			this.listener = new IPMessengerListenerImpl(this);
			IPMessengerCore.addIPMessengerListener(listener);
			IPMessengerCore.init();
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(getSite().getShell(), "エラー",
					"IP Messengerネットワークへの参加に失敗しました。\n" + e.getMessage());
		}
	}

	/**
	 * Disposeを呼び出します。
	 * @see org.eclipse.ui.part.ViewPart#dispose()
	 */
	public void dispose() {
		// Teardown order: close each discussion, empty the model, unsubscribe the listener, stop
		// the core, then dispose the part. An IOException from this block is only printed.
		try {
			List list = discussionList.getDiscussionList();
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Discussion discussion = (Discussion)iter.next();
				discussion.close();
			}
			this.discussionList.clear();
			IPMessengerCore.removeIPMessengerListener(listener);
			IPMessengerCore.destroy();
			super.dispose();
		} catch (IOException e) {
			e.printStackTrace();
			// エラーが出ても何もしない。
		}
	}

	/**
	 * アクション群を作成します。
	 * @param site サイト．
	 */
	private void createAction(IViewSite site) {
		// Each action object is added to both the toolbar and the view menu, so both places share
		// one action and its enabled or checked state.
		NewMessageAction newMessageAction = new NewMessageAction(this);
		OpenAction openAction = new OpenAction(this);
		CloseAction closeAction = new CloseAction(this);
		TranslateEnToJaAction translateEnToJaAction = new TranslateEnToJaAction(this);
		TranslateJaToEnAction translateJaToEnAction = new TranslateJaToEnAction(this);
		ExportWikiAction exportWikiAction = new ExportWikiAction(this);
		IToolBarManager toolBarManager = site.getActionBars().getToolBarManager();
		toolBarManager.add(newMessageAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(openAction);
		toolBarManager.add(exportWikiAction);
		toolBarManager.add(closeAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(translateEnToJaAction);
		toolBarManager.add(translateJaToEnAction);
		
		IMenuManager menuManager = site.getActionBars().getMenuManager();
		menuManager.add(newMessageAction);
		menuManager.add(new Separator());
		menuManager.add(openAction);
		menuManager.add(exportWikiAction);
		menuManager.add(closeAction);
		menuManager.add(new Separator());
		menuManager.add(translateEnToJaAction);
		menuManager.add(translateJaToEnAction);
	}
	
	/** 一般メッセージリストを取得する。 */
	public MessageList getGeneralMessageList() {
		return this.generalMessageList;
	}
	
	/**
	 * 一般的なメッセージを受け取る。
	 * @param message メッセージ
	 */
	private void receiveGeneralMessage(Message message) {
		// This local variable shadows the field but refers to the same list object.
		MessageList generalMessageList = getGeneralMessageList();
		// 一覧に追加
		generalMessageList.add(message);
	}

	/**
	 * 対象のメッセージを開く
	 * @param message メッセージ
	 */
	public void openMessage(Message message) {
		// The body is always shown. Only a received, still-unread message sends a read notice
		// (when the sender asked for one) and is then marked read by its packet number and RECEIVE
		// type. Opening it again therefore skips both steps.
		try {
			// メッセージテキスト表示
			receiveMessageViewer.getDocument().set(message.getBody());

			// 種別1: 受信メッセージ
			if (message.getType() == Message.RECEIVE && message.isUnRead()) {
				long packetNumber = message.getPacketNumber();
				// 開封通知
				if (message.isConfirmRead()) {
					IPMessengerCore.openMessage(
							message.getSender().getHostAddress(), packetNumber);
				}
				// 既読扱い
				getGeneralMessageList().read(packetNumber, Message.RECEIVE);
			}
		} catch (IOException e) {
			// The message stays unread, so selecting it again retries the notice.
			e.printStackTrace();
			MessageDialog.openError(getSite().getShell(), "エラー",
					"開封通知の送信に失敗しました。\n" + e.getMessage());
		}
	}
	
	/**
	 * 新規メッセージを送信します。
	 * 
	 * <ol>
	 * <li>メンバ一覧を表示します。</li>
	 * <li>メッセージを入力します。</li>
	 * <li>送信先を選択しOKをクリックします。</li>
	 * <li>メッセージを送信します。送信済みメッセージにメッセージを追加します。</li>
	 * </ol>
	 */
	public void sendNewMessage() {
		// Sends one separate message per selected member. Each success adds a SEND history entry
		// with the returned packet number. A failure shows a warning and the loop goes on: with
		// three members where the second fails, two entries and one warning result.
		MemberList memberList = IPMessengerCore.getMemberList();
		NewMessageDialog dialog = new NewMessageDialog(memberList, getSite().getShell());
		if (dialog.open() == Window.OK) {
			List selectedMemberList = dialog.getSelectedMemberList();
			String message = dialog.getMessage();
			
			for (Iterator iter = selectedMemberList.iterator(); iter.hasNext();) {
				Member member = (Member) iter.next();
				try {
					long packetNumber = IPMessengerCore.sendMessage(member.getHostAddress(), message, true);
					// In a sent entry the sender field holds the recipient member.
					Message history = new Message();
					history.setBody(message);
					history.setDate(new Date());
					history.setSender(member);
					// 種別0: 送信メッセージ
					history.setType(Message.SEND);
					history.setUnRead(true);
					history.setPacketNumber(packetNumber);
					this.generalMessageList.add(history);
				} catch (IOException e) {
					MessageDialog.openWarning(getSite().getShell(), "警告",
							member.getNickName() + "に送信できませんでした。\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * 議論を開きます。
	 * 
	 * <ol>
	 * <li>メンバ一覧を表示します。</li>
	 * <li>議論名を入力します。</li>
	 * <li>参加メンバを選択しOKをクリックします。</li>
	 * <li>開始コマンドを送信します。議論一覧に議論を追加します。</li>
	 * </ol>
	 */
	public void openDiscussion() {
		MemberList memberList = IPMessengerCore.getMemberList();
		Collection members = memberList.getMembers();
		// Own member is removed before counting, so the dialog only opens when at least one other
		// member is known; with only oneself present, an error is shown instead.
		members.remove(memberList.getMyMember());
		if (members.size() > 0) {
			OpenDiscussionDialog dialog = new OpenDiscussionDialog(memberList, getSite().getShell());
			dialog.open();
			if (dialog.getReturnCode() == Dialog.OK) {
				Discussion discussion = new Discussion(); 
				String discussionTitle = dialog.getDiscussionTitle();
				List selectedMemberList = dialog.getSelectedMemberList();
				// Own member is put at index 0 of the participant list. The discussion is
				// registered in discussionList before the open command goes out, so later commands
				// with its id find it through getDiscussion, and a received open command with that
				// id is ignored as already started.
				selectedMemberList.add(0, memberList.getMyMember());
				discussion.setDiscussionTitle(discussionTitle);
				discussion.createGUI(mainTabFolder);
				discussion.setJoiningMembers(selectedMemberList);
				
				this.discussionList.add(discussion);
				discussion.sendDiscussOpenCommand();
			}
		} else {
			MessageDialog.openError(getSite().getShell(), "エラー",
					"ネットワーク上に一人もメンバーがいません。");
		}
	}

	/**
	 * メッセージのディスパッチ。
	 * 
	 * <ul>
	 * <li>議論関係メッセージの場合、対応する議論へディスパッチします。
	 * 議論対象外の議論関係コマンドが存在する場合は無視し、そのメッセージ自体を無視します。
	 * 一つも含まれていない場合は通常のメッセージとします。</li>
	 * <li>通常のメッセージの場合、一般メッセージ一覧に表示します。</li>
	 * </ul>
	 * @param message メッセージ
	 */
	public void dispatchMessage(Message message) {
		// 議論コマンドをハンドル
		List discussionCommandList = message.getDiscussionCommandList();
		// A message may carry several commands, and each is handled in order. The flag becomes
		// true if any one is recognised. For example, an open command plus an unknown one is
		// handled as a discussion message only. An empty list or only unknown commands makes it a
		// general message.
		boolean consumedCommand = false;
		for (Iterator iter = discussionCommandList.iterator(); iter.hasNext();) {
			DiscussionCommand discussionCommand = (DiscussionCommand) iter.next();
			if (discussionCommand.isCommandOpen()) {
				receiveDiscussionOpenCommand(discussionCommand, message);
				consumedCommand = true;
			} else if (discussionCommand.isCommandClose()) {
				receiveDiscussionCloseCommand(discussionCommand, message);
				consumedCommand = true;
			} else if (discussionCommand.isCommandSend()) {
				receiveDiscussionSendCommand(discussionCommand, message);
				consumedCommand = true;
			} else if (discussionCommand.isCommandCode()) {
				receiveDiscussCodePointCommand(discussionCommand, message);
				consumedCommand = true;
			}
		}
		
		if (!consumedCommand) {
			// 議論関係コマンドが処理されなかった場合は、一般メッセージ。
			receiveGeneralMessage(message);
		} 
	}

	/**
	 * コードポイントコマンドを受信した際の処理を行います。
	 */
	private void receiveDiscussCodePointCommand(DiscussionCommand discussionCommand, Message message) {
		// A command whose id matches no discussion is dropped. Because dispatchMessage already
		// marked it consumed, it does not reach the general list either.
		String id = discussionCommand.getId();
		Discussion discussion = this.discussionList.getDiscussion(id);
		if (discussion != null) {
			// 議論セッションを受け付けた場合、コードポイントを追加。
			discussion.codePointReceived(discussionCommand);
		}
	}

	/**
	 * 選択しているタブへコードポイントを送ります。
	 */
	public void sendCodePoint(String comment, String project, String path, int offset, int length, int lineNo) {
		// The two fixed tabs get no data set here, so getData() returns null for them and nothing
		// is sent; a discussion tab's data is expected to be its Discussion.
		CTabItem item = mainTabFolder.getSelection();
		Discussion discussion = (Discussion)item.getData();
		if (discussion != null) {
			discussion.sendCodePoint(comment, project, path, offset, length, lineNo);
		}
	}
	
	/**
	 * 受信したメッセージの対応した議論へ発言を追加します。
	 * 
	 * @param discussionCommand 議論送信コマンド
	 * @param message メッセージ
	 */
	private void receiveDiscussionSendCommand(
			final DiscussionCommand discussionCommand, final Message message) {
		// Translation is optional: translatedMessage keeps the original message, and the
		// translated flag stays false unless a translation succeeds.
		String id = discussionCommand.getId();
		final Discussion discussion = this.discussionList.getDiscussion(id);
		if (discussion != null) {
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					TranslatedMessage translatedMessage = new TranslatedMessage();
					translatedMessage.setMessage(message);
					// English-to-Japanese runs only for bodies without multibyte characters and
					// Japanese-to-English only for bodies with them, so with both flags on, at
					// most one translation happens. For example, "Hello" gets only the
					// English-to-Japanese pass.
					if (translateEnToJa) {
						String body = message.getBodyWithoutCommands();
						// 2バイト文字が含まれていない場合のみ翻訳する。
						if (!isContainsMultiByteString(body)) {
							// A CoreException from building the translator or from translating is
							// printed, and the message is still delivered untranslated.
							try {
								// 日本語に翻訳
								ITranslator defaultTranslator = createDefaultTranslator();
								// 英語から日本語
								String after = defaultTranslator.translate(body, ITranslator.ENGLISH_TO_JAPANESE);
								// 翻訳済みメッセージをセット
								translatedMessage.setTranslatedBody(after);
								translatedMessage.setTranslated(true);
							} catch (CoreException e) {
								// このスレッド内の処理は、オプション的な機能であるため、
								// エラーが発生しても処理を継続する。
								e.printStackTrace();
							}
						}
					}
					if (translateJaToEn) {
						String body = message.getBodyWithoutCommands();
						// 2バイト文字が含まれている場合のみ翻訳する。
						if (isContainsMultiByteString(body)) {
							try {
								// 英語に翻訳
								ITranslator defaultTranslator = createDefaultTranslator();
								// 日本語から英語
								String after = defaultTranslator.translate(body, ITranslator.JAPANESE_TO_ENGLISH);
								// 翻訳済みメッセージをセット
								translatedMessage.setTranslatedBody(after);
								translatedMessage.setTranslated(true);
							} catch (CoreException e) {
								// このスレッド内の処理は、オプション的な機能であるため、
								// エラーが発生しても処理を継続する。
								e.printStackTrace();
							}
						}
					}
					// Delivery happens whether or not any translation took place.
					discussion.messageReceived(translatedMessage);
				}
			});
			// Calling run() rather than start() executes the runnable on the calling thread, so
			// translation and delivery finish before this method returns.
			thread.run();
		}
	}
	
	/**
	 * 受信したメッセージの対応した議論を閉じます。
	 * 
	 * @param discussionCommand 議論終了コマンド
	 * @param message メッセージ
	 */
	private void receiveDiscussionCloseCommand(
			DiscussionCommand discussionCommand, Message message) {
		// A close command only removes its sender from the discussion; the discussion stays open
		// and stays in discussionList.
		String id = discussionCommand.getId();
		Discussion discussion = this.discussionList.getDiscussion(id);
		if (discussion != null) {
			// 送信元のメンバーを対象の議論からリーブさせる。
			discussion.leaveMember(message.getSender());
		}
	}

	/**
	 * 受信したメッセージの対応した議論を開始します。
	 * 
	 * @param discussionCommand 議論開始コマンド
	 * @param message メッセージ
	 */
	private void receiveDiscussionOpenCommand(
			DiscussionCommand discussionCommand, Message message) {
		// An open command builds a discussion only for an unknown id and keeps the sender's id,
		// unlike openDiscussion. Members come as "group.name" entries joined by commas;
		// StringUtils.split treats adjacent separators as one. Entries without exactly two
		// dot-separated parts, or not found in the member list, are dropped: "g.a,,g.b.c,h.d"
		// yields lookups for g.a and h.d only.
		String id = discussionCommand.getId();
		Discussion discussion = this.discussionList.getDiscussion(id);
		if (discussion == null) {
			discussion = new Discussion(id);
			discussion.setDiscussionTitle(discussionCommand.getTitle());
			String membersStr = discussionCommand.getMembers();
			// [グループ].[名前],...
			// でsplitし、[グループ.名前]をキーとしてメンバ一覧から検索して、
			// 参加メンバとする。
			String[] membersArray = StringUtils.split(membersStr, ',');
			List members = new ArrayList();
			MemberList memberList = IPMessengerCore.getMemberList();
			for (int i = 0; i < membersArray.length; i++) {
				String[] memberArray = StringUtils.split(membersArray[i], '.');
				if (memberArray.length == 2) {
					Member member = memberList.getMember(memberArray[0], memberArray[1]);
					if (member != null) {
						members.add(member);
					}	
				}
			}
			// Same order as openDiscussion: create the tab, set members, then register the
			// discussion so later commands with this id are routed to it.
			discussion.createGUI(mainTabFolder);
			discussion.setJoiningMembers(members);
			
			this.discussionList.add(discussion);
		} else {
			// 既に議論が開始しているので無視
		} 
	}

	/**
	 * Closes and unregisters the discussion on the selected tab; with a fixed tab selected,
	 * getData() is null and nothing happens.
	 */
	public void closeDiscussion() {
		CTabItem item = mainTabFolder.getSelection();
		Discussion discussion = (Discussion)item.getData();
		if (discussion != null) {
			discussion.close();
			this.discussionList.remove(discussion);
		} else {
			// TODO エラー
		}
	}

	/**
	 * This flag is read for each incoming send command, so a change only affects messages received
	 * afterwards.
	 */
	public void setTranslateEnToJa(boolean translateEnToJa) {
		this.translateEnToJa = translateEnToJa;
	}

	public void setTranslateJaToEn(boolean translateJaToEn) {
		this.translateJaToEn = translateJaToEn;
	}

	/**
	 * The checked UnsupportedEncodingException is rethrown unchecked with its cause, so the
	 * Runnable in receiveDiscussionSendCommand can call this without declaring it.
	 */
	private boolean isContainsMultiByteString(String source) {
		try {
			return TranslatorUtil.isContainsMultiByteString(source);
		} catch (UnsupportedEncodingException e) {
			throw (IllegalStateException) new IllegalStateException().initCause(e);
		}
	}

	/**
	 * 翻訳オブジェクトを作成します。
	 * 
	 * @return 翻訳オブジェクト
	 */
	private ITranslator createDefaultTranslator() throws CoreException {
		// A new translator is built on each call from the plugin's current configuration, so
		// configuration changes apply to the next translated message.
		DiscussConfiguration configuration = DiscussPlugin.getInstance().getDiscussConfiguration();
		return new TranslatorExciteImpl(configuration);
	}

	/**
	 * Wikiをエクスポートします。
	 */
	public void exportWiki() {
		// Same selected-tab rule as closeDiscussion: only a discussion tab has a Discussion to
		// export.
		CTabItem item = mainTabFolder.getSelection();
		Discussion discussion = (Discussion)item.getData();
		if (discussion != null) {
			discussion.exportWiki();
		} else {
			// TODO エラー
		}
	}
}
