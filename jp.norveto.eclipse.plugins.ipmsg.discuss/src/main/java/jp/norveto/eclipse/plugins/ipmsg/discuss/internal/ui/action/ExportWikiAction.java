/*
 * Toolbar action labelled for Wiki output. init sets the label, the tooltip and the icon from the
 * plug-in image registry, and run forwards to DiscussView.exportWiki.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.jface.resource.ImageDescriptor;

public class ExportWikiAction extends AbstractAction {

	public ExportWikiAction(DiscussView discussView) {
		super(discussView);
	}

	protected void init() {
		setText("Wikiに出力する");
		setToolTipText("Wikiに出力する");
		ImageDescriptor descriptor =
			DiscussPlugin.getInstance().getImageRegistry().getDescriptor("icons/wiki.gif");
		setImageDescriptor(descriptor);
	}

	public void run() {
		getDiscussView().exportWiki();
	}

}
