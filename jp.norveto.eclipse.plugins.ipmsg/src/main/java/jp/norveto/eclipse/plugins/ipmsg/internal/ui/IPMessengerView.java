/*
 * Builds a workbench view made of four panes: the member table, the send editor, the message table
 * and a read-only message viewer. Two nested sash forms hold the panes, and the outer sash form's
 * orientation follows the view's shape. init registers a listener with IPMessengerCore and starts
 * the core before any widget exists. createPartControl then binds the tables to the core
 * MemberList and to this view's MessageList. Sending, opening and replying all meet in the shared
 * MessageList, and its content provider mirrors every change into the table.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import java.io.IOException;
import java.util.Date;

import jp.norveto.eclipse.plugins.ipmsg.IPMessengerCore;
import jp.norveto.eclipse.plugins.ipmsg.Member;
import jp.norveto.util.Gadget;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class IPMessengerView extends ViewPart {

    /**
     * Created with the view, so messages that arrive between init and createPartControl are kept
     * here and show up once the table's input is set.
     */
    private MessageList messageList = new MessageList();
    private TableViewer memberListViewer;
    private TableViewer messageListViewer;
    private TextViewer messageViewer;
    private TextViewer messageEditor;

    private SashForm sashForm;

    public void createPartControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FillLayout());

        sashForm = new SashForm(composite, SWT.HORIZONTAL);
        createMessageSendPart(sashForm);
        createMessageSendReceiveListPart(sashForm);
        // Weights are relative shares: the send side gets 45 parts and the list side 55 parts of
        // the outer sash.
        sashForm.setWeights(new int[] {45, 55});
        sashForm.addControlListener(new SashFormControlListener());
        // Applied once right away because no resize event may arrive before the first layout.
        // While the size is still 0 by 0, the tie falls to vertical.
        changeSashFormOrientation();
    }

    private void createMessageSendReceiveListPart(Composite parent) {
        SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
        createMessageListPart(sashForm);
        createMessageViewPart(sashForm);
    }

    private void createMessageSendPart(Composite parent) {
        SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
        createMemberPart(sashForm);
        createSendMessageEditPart(sashForm);
    }

    private void createSendMessageEditPart(Composite parent) {
        messageEditor = new TextViewer(parent, SWT.V_SCROLL);
        messageEditor.setDocument(new Document());
        StyledText styledText = messageEditor.getTextWidget();
        styledText.setWordWrap(true);
        MenuManager menuManager = new MenuManager();
        SendMessageAction sendMessageAction = new SendMessageAction(this);
        menuManager.add(sendMessageAction);
        Menu menu = menuManager.createContextMenu(getShell());
        styledText.setMenu(menu);
        // Ctrl+Space in the editor sends the message, the same as the context-menu action.
        styledText.addVerifyKeyListener(new SendKeyListener());
    }

    private void createMemberPart(Composite parent) {
        Composite composite = createParentPanel(parent);

        Table table = createTable(composite);

        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("名前");
        column.setWidth(100);

        column = new TableColumn(table, SWT.LEFT, 1);
        column.setText("グループ");
        column.setWidth(100);

        column = new TableColumn(table, SWT.LEFT, 2);
        column.setText("ホスト");
        column.setWidth(100);

        memberListViewer = new TableViewer(table);
        memberListViewer.setContentProvider(new MemberListContentProvider());
        memberListViewer.setLabelProvider(new MemberListLabelProvider());
        // The member table's content provider registers itself on the core MemberList at this
        // point and follows joins and departures from then on.
        memberListViewer.setInput(IPMessengerCore.getMemberList());
    }

    private void createMessageListPart(Composite parent) {
        Composite composite = createParentPanel(parent);

        Table table = createTable(composite);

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

        column = new TableColumn(table, SWT.LEFT, 4);
        column.setText("内容");
        column.setWidth(100);

        messageListViewer = new TableViewer(table);
        messageListViewer.setContentProvider(new MessageListContentProvider());
        messageListViewer.setLabelProvider(new MessageListLabelProvider());
        // Setting the input fills the table from the messages already collected and subscribes the
        // content provider to later adds and reads.
        messageListViewer.setInput(messageList);
        // The post-selection event fires after selection settles, so the message opens once per
        // settled selection rather than on every intermediate change.
        messageListViewer.addPostSelectionChangedListener(
                new MessageListViewerSelectionListener());
    }

    private void createMessageViewPart(Composite parent) {
        messageViewer = new TextViewer(parent, SWT.V_SCROLL);
        messageViewer.setDocument(new Document());
        StyledText styledText = messageViewer.getTextWidget();
        styledText.setWordWrap(true);
        // Received text is shown read-only. Ctrl+Space here starts a reply to the selected message
        // instead of editing.
        styledText.setEditable(false);
        MenuManager menuManager = new MenuManager();
        ReplyMessageAction replyMessageAction = new ReplyMessageAction(this);
        menuManager.add(replyMessageAction);
        Menu menu = menuManager.createContextMenu(getShell());
        styledText.setMenu(menu);
        styledText.addVerifyKeyListener(new ReplyKeyListener());
    }

    private Table createTable(Composite parent) {
        // SINGLE selection makes getFirstElement the whole selection, which sendMessage and
        // readyReplyMessage rely on.
        Table table = new Table(parent,
                SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        return table;
    }

    private Composite createParentPanel(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 1;
        composite.setLayout(layout);
        return composite;
    }

    public void setFocus() {
    }

    public void init(IViewSite site, IMemento memento) throws PartInitException {
        try {
            super.init(site, memento);
            // The listener is registered before the core starts, so events raised during startup
            // also reach this view.
            IPMessengerCore.addIPMessengerListener(new IPMessengerListenerImpl(this));
            IPMessengerCore.init();
        } catch (IOException e) {
            // A core startup failure is wrapped so the workbench refuses to open the view.
            throw new PartInitException("Joining to IPMessenger failed.", e);
        }
    }

    /* (Non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    public void dispose() {
        // The core is shut down after the part itself is disposed. An IOException from destroy is
        // only printed.
        try {
            super.dispose();
            IPMessengerCore.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Shell getShell() {
        return getViewSite().getShell();
    }

    private class SashFormControlListener implements ControlListener {
        public void controlMoved(ControlEvent e) {
        }

        public void controlResized(ControlEvent e) {
            changeSashFormOrientation();
        }
    }

    // Places the panes side by side when the view is wider than it is tall.
    private void changeSashFormOrientation() {
        Point size = sashForm.getSize();
        // Example: 800 by 300 is wider than tall, so the panes go side by side. 300 by 300 or 300
        // by 800 stacks them.
        if (size.x > size.y) {
            sashForm.setOrientation(SWT.HORIZONTAL);
        } else {
            sashForm.setOrientation(SWT.VERTICAL);
        }
    }

    public MessageList getMessageList() {
        return messageList;
    }

    /**
     * Prepares a quoted reply to the message selected in the message table. It selects the sender
     * in the member table when that member is still listed, so that sendMessage targets them. It
     * then fills the editor with the quote and gives the editor focus. With no selected message it
     * does nothing.
     */
    public void readyReplyMessage() {
        IStructuredSelection selection =
            (IStructuredSelection) messageListViewer.getSelection();
        Message message = (Message) selection.getFirstElement();
        if (message != null) {
            Member sender = message.getSender();
            // The lookup goes by user and host name rather than using the stored sender, because
            // only the listed Member instance can be selected in the member table.
            Member targetMember = IPMessengerCore.getMemberList().getMember(sender.getUserName(), sender.getHostName());
            if (targetMember != null) {
                memberListViewer.setSelection(new StructuredSelection(targetMember));
            }
            String body = message.getBody();
            String[] lines = Gadget.splitLines(body);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                // Each line is prefixed with ">". If the body splits into lines "a" and "b", the
                // quote is ">a\n>b\n", and three newlines follow it in total.
                sb.append(">" + lines[i] + "\n");
            }
            sb.append("\n\n");
            String reply = sb.toString();
            messageEditor.getDocument().set(reply);
            // For ">a\n>b\n\n\n" (length 8), the caret goes to offset 7, the start of the last
            // blank line before the end. One blank line then separates the quote from where typing
            // begins.
            messageEditor.setSelectedRange(reply.length() - 1, 0);
            messageEditor.getTextWidget().setFocus();
        }
    }

    /**
     * Sends the editor text to the member selected in the member table and records it as a SEND
     * entry. It does nothing without a selected member or when the text is only whitespace.
     */
    public void sendMessage() {
        try {
            IStructuredSelection selection =
                (IStructuredSelection) memberListViewer.getSelection();
            Member member = (Member) selection.getFirstElement();
            if (member != null) {
                String body = messageEditor.getDocument().get();
                if (body.trim().length() > 0) {
                    // The third argument requests an open notice from the receiver. The returned
                    // packet number is stored so that a later messageOpened callback can find this
                    // entry.
                    long packetNumber = IPMessengerCore.sendMessage(member.getHostAddress(), body, true);
                    Message message = new Message();
                    message.setBody(body);
                    message.setDate(new Date());
                    message.setSender(member);
                    message.setType(Message.SEND);
                    // For a sent message, unread means the peer has not yet reported opening it.
                    message.setUnRead(true);
                    message.setPacketNumber(packetNumber);
                    messageList.add(message);
                    // The editor is cleared only after the send returns. An IOException skips
                    // this, so the text stays for another try.
                    messageEditor.getDocument().set("");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class MessageListViewerSelectionListener
    implements ISelectionChangedListener {
        public void selectionChanged(SelectionChangedEvent event) {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Message message = (Message) selection.getFirstElement();
            if (message != null) {
                openMessage(message);
            }
        }
    }

    /**
     * Shows the body in the viewer. A received message that is still unread is acknowledged and
     * marked read. Sent messages and already-read messages are only displayed.
     */
    private void openMessage(Message message) {
        try {
            messageViewer.getDocument().set(message.getBody());
            if (message.getType() == Message.RECEIVE && message.isUnRead()) {
                long packetNumber = message.getPacketNumber();
                // An open notice goes back to the sender only when the sender asked for one.
                if (message.isConfirmRead()) {
                    IPMessengerCore.openMessage(message.getSender().getHostAddress(),
                            packetNumber);
                }
                // If the open notice throws, this step is skipped and the message stays unread, so
                // selecting it again retries the notice.
                messageList.read(packetNumber, Message.RECEIVE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class SendKeyListener implements VerifyKeyListener {
        public void verifyKey(VerifyEvent event) {
            // stateMask must equal CONTROL exactly, so Ctrl+Shift+Space does not match.
            if (event.stateMask == SWT.CONTROL &&
                    event.character == ' ') {
                sendMessage();
            }
        }
    }

    private class ReplyKeyListener implements VerifyKeyListener {
        public void verifyKey(VerifyEvent event) {
            if (event.stateMask == SWT.CONTROL &&
                    event.character == ' ') {
                readyReplyMessage();
            }
        }
    }
}
