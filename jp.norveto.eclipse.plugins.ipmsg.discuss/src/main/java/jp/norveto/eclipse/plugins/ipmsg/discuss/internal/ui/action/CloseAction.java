/*
 * Toolbar action that closes the current discussion. init sets the same label and tooltip and
 * takes the icon from the plug-in image registry. run forwards to DiscussView.closeDiscussion.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.jface.resource.ImageDescriptor;

public class CloseAction extends AbstractAction {

	public CloseAction(DiscussView discussView) {
		super(discussView);
	}

	protected void init() {
		setText("議論を閉じる");
		setToolTipText("議論を閉じる");
		ImageDescriptor descriptor =
			DiscussPlugin.getInstance().getImageRegistry().getDescriptor("icons/close.gif");
		setImageDescriptor(descriptor);
	}

	public void run() {
		getDiscussView().closeDiscussion();
	}

}
