/*
 * Context-menu action in the message viewer that starts a quoted reply to the selected message,
 * with a Ctrl+Space accelerator.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

public class ReplyMessageAction extends Action {

    private IPMessengerView view;

    public ReplyMessageAction(IPMessengerView view) {
        this.view = view;
        setText("返信(&R)");
        setAccelerator(SWT.CONTROL | ' ');
    }

    public void run() {
        view.readyReplyMessage();
    }

}
