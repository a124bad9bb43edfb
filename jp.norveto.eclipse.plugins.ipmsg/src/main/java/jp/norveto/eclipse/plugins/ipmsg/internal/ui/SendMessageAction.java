/*
 * Context-menu action in the send editor that sends its text to the selected member, with a
 * Ctrl+Space accelerator.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

public class SendMessageAction extends Action {

    private IPMessengerView view;

    public SendMessageAction(IPMessengerView view) {
        this.view = view;
        setText("送信(&S)");
        setAccelerator(SWT.CONTROL | ' ');
    }

    public void run() {
        view.sendMessage();
    }

}
