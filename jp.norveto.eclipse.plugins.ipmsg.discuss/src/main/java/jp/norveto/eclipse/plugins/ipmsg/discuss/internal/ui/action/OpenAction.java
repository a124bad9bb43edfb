/*
 * Toolbar action that starts a discussion. init sets the label, the tooltip and the icon from the
 * plug-in image registry, and run forwards to DiscussView.openDiscussion.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.jface.resource.ImageDescriptor;

public class OpenAction extends AbstractAction {

	public OpenAction(DiscussView discussView) {
		super(discussView);
	}

	protected void init() {
		setText("議論を開始する");
		setToolTipText("議論を開始する");
		ImageDescriptor descriptor =
			DiscussPlugin.getInstance().getImageRegistry().getDescriptor("icons/open.gif");
		setImageDescriptor(descriptor);
	}

	public void run() {
		getDiscussView().openDiscussion();
	}

}
