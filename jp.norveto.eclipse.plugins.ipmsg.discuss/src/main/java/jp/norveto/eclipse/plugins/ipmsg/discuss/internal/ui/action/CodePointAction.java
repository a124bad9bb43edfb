/*
 * Editor action that sends the current text selection to the discussion view, together with a
 * comment the user types. setActiveEditor keeps the active editor only if it is an
 * AbstractTextEditor. run reads offset, length and start line from the selection and resolves
 * project name and project-relative path from the workspace resource. It then shows
 * InputCommentDialog and, on OK, brings up DiscussView and calls sendCodePoint. Nothing is sent
 * when no text editor is held, the selection is not a TextSelection, the dialog is cancelled or
 * the view is not obtained.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.action;

import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.DiscussPlugin;
import jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class CodePointAction implements IEditorActionDelegate {

	/** テキストエディタ */
	private AbstractTextEditor textEditor;

	/**
	 * エディタ切替時にテキストエディタを保持する
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Any other kind of editor clears the field, so run does nothing until a text editor
		// becomes active again.
		if(targetEditor != null && targetEditor instanceof AbstractTextEditor){
			textEditor = (AbstractTextEditor) targetEditor;
		} else {
			textEditor = null;
		}
	}

	/**
	 * テキストエディタ上の選択箇所を、入力されたコメントと共に議論へ送信する
	 * テキストエディタが未保持、選択がテキスト選択でない、もしくは、ワークスペース外のファイルの場合は何もしない。
	 */
	public void run(IAction action) {
		if(textEditor == null){
			return;
		}
		ISelection selection = textEditor.getSelectionProvider().getSelection();
		if(selection instanceof TextSelection){
			TextSelection textSelection = (TextSelection) selection;
			// The values are document positions, and the start line is zero-based: selecting "foo"
			// at offset 120 on the third line gives offset 120, length 3, startLine 2.
			int offset = textSelection.getOffset();
			int length = textSelection.getLength();
			int startLine = textSelection.getStartLine();
			IEditorInput input = textEditor.getEditorInput();
			// The project name and project-relative path are taken from the workspace resource. A
			// file outside the workspace has none, and nothing is sent.
			IResource resource = input.getAdapter(IResource.class);
			if(resource == null){
				return;
			}
			String projectName = resource.getProject().getName();
			String path = resource.getProjectRelativePath().toString();
			// The dialog is parented to the editor's shell, and open blocks until it closes.
			InputCommentDialog commentDialog =
				new InputCommentDialog(textEditor.getSite().getShell());
			// Cancel or closing the window returns a code other than OK_ID, so nothing is sent.
			if(commentDialog.open() == IDialogConstants.OK_ID){
				DiscussView discussView = getDiscussView();
				if(discussView != null){
					discussView.sendCodePoint(commentDialog.getComment(),
							projectName, path, offset, length, startLine);
				}
			}
		}

	}
	
	private DiscussView getDiscussView(){
		try {
			IWorkbenchPage page = textEditor.getSite().getWorkbenchWindow().getActivePage();
			// With VIEW_ACTIVATE the view is created if needed and activated; the id string must
			// equal the view's registered id.
			IViewPart view = page.showView("jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui.DiscussView",
					null, IWorkbenchPage.VIEW_ACTIVATE);
			if(view != null && view instanceof DiscussView) {
				return (DiscussView)view;
			}
		} catch (PartInitException e) {
			// A PartInitException is printed and the method falls through to return null, which
			// run treats as "send nothing".
			e.printStackTrace();
		}
		return null;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Single-line comment prompt. okPressed stores the trimmed text and refuses to close while it
	 * is empty, so getComment is non-empty once open has returned OK.
	 */
	private static class InputCommentDialog extends Dialog {

		private Text txtfComment;

		private String comment;

		public InputCommentDialog(Shell parentShell) {
			super(parentShell);
		}

		protected Point getInitialSize() {
			// Fixed initial size in pixels, width 400 and height 110.
			return new Point(400, 110);
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("コメントの入力");
			// The registry owns the image and disposes it with the display.
			newShell.setImage(DiscussPlugin.getInstance().getImageRegistry().get("icons/ipmsg16.gif"));
		}
		
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite)super.createDialogArea(parent);
			composite.setLayout(new FormLayout());

			Label lblComment = new Label(composite, SWT.NONE);
			lblComment.setText("コメント:");
			FormData frmDataLblName = new FormData();
			frmDataLblName.top = new FormAttachment(0, 10);
			frmDataLblName.left = new FormAttachment(0, 5);
			lblComment.setLayoutData(frmDataLblName);

			txtfComment = new Text(composite, SWT.BORDER | SWT.SINGLE);
			FormData frmDataTxtfDiscussionTitle = new FormData();
			// The text field sits 7 pixels from the top, starts 5 pixels right of the label and
			// stretches to 5 pixels short of the right edge.
			frmDataTxtfDiscussionTitle.top = new FormAttachment(0, 7);
			frmDataTxtfDiscussionTitle.right = new FormAttachment(100, -5);
			frmDataTxtfDiscussionTitle.left = new FormAttachment(lblComment, 5);
			txtfComment.setLayoutData(frmDataTxtfDiscussionTitle);

			return composite;
		}

		/**
		 * OKボタンを押した際に、コメントが未入力ならエラーを表示する
		 */
		protected void okPressed() {
			comment = txtfComment.getText();
			comment = comment == null ? comment : comment.trim();
			// Whitespace-only input such as "   " trims to "" and is rejected; returning without
			// super.okPressed keeps the dialog open.
			if(comment == null || comment.length() == 0) {
				MessageDialog.openError(getShell(), "エラー",
						"コメントを入力してください。");
				return;
			}
			super.okPressed();
		}

		/**
		 * Null until OK has been pressed at least once; after a successful OK it is the trimmed
		 * text.
		 */
		public String getComment() {
			return comment;
		}

	}

}
