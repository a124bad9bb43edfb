/*
 * Toolbar action for writing a new message. init sets the label, the tooltip and the icon from the
 * plug-in image registry, and run forwards to DiscussView.sendNewMessage.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.jface.resource.ImageDescriptor;

public class NewMessageAction extends AbstractAction {

	public NewMessageAction(DiscussView discussView) {
		super(discussView);
	}

	protected void init() {
		setText("新規メッセージを作成する");
		setToolTipText("新規メッセージを作成する");
		ImageDescriptor descriptor =
			DiscussPlugin.getInstance().getImageRegistry().getDescriptor("icons/newmsg.gif");
		setImageDescriptor(descriptor);
	}

	public void run() {
		getDiscussView().sendNewMessage();
	}

}
