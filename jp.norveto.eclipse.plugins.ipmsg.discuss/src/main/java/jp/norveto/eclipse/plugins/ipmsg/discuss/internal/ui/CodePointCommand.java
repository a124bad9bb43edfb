/*
 * Pairs a received discussion command with an Eclipse resource marker; both are fixed by the
 * constructor and only read back through the two getters, with no other state or behaviour.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import org.eclipse.core.resources.IMarker;

/**
 * コードポイントコマンドクラス。
 */
public class CodePointCommand {
	private DiscussionCommand discussionCommand;
	private IMarker marker;
	
	public CodePointCommand(DiscussionCommand discussionCommand, IMarker marker) {
		this.discussionCommand = discussionCommand;
		this.marker = marker;
	}

	/**
	 * discussionCommandを返します。
	 * @return discussionCommand
	 */
	public DiscussionCommand getDiscussionCommand() {
		return discussionCommand;
	}

	/**
	 * markerを返します。
	 * @return marker
	 */
	public IMarker getMarker() {
		return marker;
	}
	
}
