/*
 * Holds one parsed command, its name and its map of attribute names to values, and answers whether
 * it is a usable open, close, send or code command. Each isCommand check needs the name to match
 * and the attributes that command needs to be present. The getters read single attributes by the
 * same key constants that Discussion uses when it writes command strings. All values come back as
 * strings, so Discussion parses offset, length and line itself.
 */
package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.ui;

import java.util.Map;

/*************************************************************************
 * 
 * このクラスは議論をするためのコマンドを抽象化したものです。
 * この実装はコマンドの生成はこのクラスではやりません。
 * 他のメッセージを受け取った後にコマンドとして実行が可能かを判断したり、
 * 値を取り出す操作を実装します。
 * 
 *************************************************************************
 */
public class DiscussionCommand{
	
	/**
	 * These names follow "${" in the strings Discussion builds, for example "${discuss.close
	 * id=...}".
	 */
	public final static String COMMAND_OPEN = "discuss.open";
	public final static String COMMAND_CLOSE = "discuss.close";
	public final static String COMMAND_SEND = "discuss.send";
	public final static String COMMAND_CODE = "discuss.code";
	
	/**
	 * Attribute keys, used both as names inside the quoted name="value" pairs Discussion writes
	 * and as the keys of attributeMap.
	 */
	public final static String ATTRIBUTE_ID = "id";
	public final static String ATTRIBUTE_TITLE = "title";
	public final static String ATTRIBUTE_MEMBERS = "members";
	public final static String ATTRIBUTE_COMMENT = "comment";
	public final static String ATTRIBUTE_PROJECT = "project";
	public final static String ATTRIBUTE_PATH = "path";
	public final static String ATTRIBUTE_OFFSET = "offset";
	public final static String ATTRIBUTE_LENGTH = "length";
	public final static String ATTRIBUTE_LINE = "line";
	
	// コマンド名と属性のマップ
	private String command;
	/**
	 * The map is kept as given, not copied, so later changes to it by the caller show through the
	 * getters. The getters cast each value to String, so a non-String value throws
	 * ClassCastException.
	 */
	private Map attributeMap;
	
	/****************************
	 * コンストラクタ
	 * 
	 * @param command
	 * @param attributeMap
	 ***************************/
	public DiscussionCommand(String command, Map attributeMap){
		// command must not be null, because every isCommand check calls equals on it.
		this.command = command;
		this.attributeMap = attributeMap;
	}
	
	/****************************
	 * @return Returns the command.
	 ***************************/
	public String getCommand() {
		return command;
	}
	
	/****************************
	 * @return Returns the attributeMap.
	 ***************************/
	public Map getAttributeMap() {
		return attributeMap;
	}
	
	/**************************************************
	 * <p>
	 * 解析されたコマンドが会話の開始を示す
	 * <code>DiscussionCommand.COMMAND_OPEN</code>かを
	 * 調べ、その場合にコマンドとして実行可能かを判断します。
	 * 
	 * @return true：コマンドとして実行可能<br>false：コマンドとして実行不可能
	 * 
	 *************************************************/
	public boolean isCommandOpen() {
		// Open needs id, title and members; an open command missing any one of them, for example
		// members, gives false.
		if(this.command.equals(COMMAND_OPEN) && getId() != null && 
				getTitle() != null && getMembers() != null) {
			return true;
		}
		return false;
	}

	/**************************************************
	 * <p>
	 * 実行コマンドが<code>DiscussionCommand.COMMAND_CLOSE</code>
	 * この会話を終了させるコマンドかを示します。
	 * 
	 * @return true：会話を終了させるコマンド<br>false：不明なコマンド
	 * 
	 *************************************************/
	public boolean isCommandClose() {
		// Close and send need only the id, which picks the discussion the command applies to.
		if(this.command.equals(COMMAND_CLOSE) && getId() != null) {
			return true;
		}
		return false;
	}

	/**************************************************
	 * <p>
	 * このコマンドが<code>DiscussionCommand.COMMAND_SEND</code>。
	 * つまり、この会話に対して発言をするコマンドかを示します。
	 * 
	 * @return true：発言をするコマンド<br>false：不明なコマンド
	 * 
	 *************************************************/
	public boolean isCommandSend() {
		if(this.command.equals(COMMAND_SEND) && getId() != null) {
			return true;
		}
		return false;
	}

	/**************************************************
	 * <p>
	 * このコマンドが<code>DiscussionCommand.COMMAND_CODE</code>。
	 * つまり、このメッセージがどのソースのどの位置に対して
	 * コメントを打ちたいかを示すコマンドかを示します。
	 * 
	 * @return true：コードポイントを指定するコマンド<br>false：不明なコマンド
	 * 
	 *************************************************/
	public boolean isCommandCode() {
		// A code command needs all seven attributes (id, comment, project, path, offset, length
		// and line). Discussion.codePointReceived reads all of them and parses the last three as
		// integers.
		if(this.command.equals(COMMAND_CODE) && getId() != null &&
				getComment() != null && getProject() != null && getPath() != null && 
				getOffset() != null && getLength() != null && getLine() != null) {
			return true;
		}
		return false;
	}

	/**************************************************
	 * <p>
	 * このコマンドが作用する談話のIDを返します。
	 * 
	 * @return コマンドに対する談話のID
	 * 
	 *************************************************/
	public String getId(){
		// Returns null when the key is absent, and the isCommand checks treat that null as a
		// missing attribute.
		return (String)this.attributeMap.get(ATTRIBUTE_ID);
	}

	/**************************************************
	 * <p>
	 * このコマンドのタイトルを返します。
	 * 
	 * @return タイトル
	 * 
	 *************************************************/
	public String getTitle(){
		return (String)this.attributeMap.get(ATTRIBUTE_TITLE);
	}

	/**************************************************
	 * <p>
	 * このコマンドの参加メンバーリスト文字列を返します。
	 * 
	 * @return メンバーリスト文字列
	 * 
	 *************************************************/
	public String getMembers(){
		// The members value is the comma-joined list of userName.hostName entries that
		// createDiscussOpenCommand writes.
		return (String)this.attributeMap.get(ATTRIBUTE_MEMBERS);
	}

	/**************************************************
	 * <p>
	 * このコマンドが保持するコメントを返します。
	 * 
	 * @return コメント
	 * 
	 *************************************************/
	public String getComment(){
		return (String)this.attributeMap.get(ATTRIBUTE_COMMENT);
	}

	/**************************************************
	 * <p>
	 * このコマンドが指すプロジェクトの名前を返します。
	 * 
	 * @return プロジェクトの名前
	 * 
	 *************************************************/
	public String getProject(){
		return (String)this.attributeMap.get(ATTRIBUTE_PROJECT);
	}

	/**************************************************
	 * <p>
	 * このコマンドが保持するソースのプロジェクト内の
	 * パスを返します。
	 * 
	 * @return ソースのパス
	 * 
	 *************************************************/
	public String getPath(){
		return (String)this.attributeMap.get(ATTRIBUTE_PATH);
	}

	/**************************************************
	 * <p>
	 * このコマンドが保持するソースのオフセット値を返します。
	 * 
	 * @return ソースのオフセット値
	 * 
	 *************************************************/
	public String getOffset(){
		// The value is the decimal text written by createCodePointCommand; Discussion turns it
		// back into an int with Integer.parseInt.
		return (String)this.attributeMap.get(ATTRIBUTE_OFFSET);
	}

	/**************************************************
	 * <p>
	 * このコマンドが保持するソースの長さを返します。
	 * 
	 * @return ソースの長さ
	 * 
	 *************************************************/
	public String getLength(){
		return (String)this.attributeMap.get(ATTRIBUTE_LENGTH);
	}

	/**************************************************
	 * <p>
	 * このコマンドが保持するソースの行位置を返します。
	 * 
	 * @return ソースの行位置
	 * 
	 *************************************************/
	public String getLine(){
		// The line value is zero-based; Discussion adds 1 when it sets the marker's line number
		// and when it prints the line for the wiki.
		return (String)this.attributeMap.get(ATTRIBUTE_LINE);
	}
}
