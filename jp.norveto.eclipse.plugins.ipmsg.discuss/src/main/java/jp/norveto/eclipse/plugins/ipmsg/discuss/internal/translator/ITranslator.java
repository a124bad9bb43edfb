package jp.norveto.eclipse.plugins.ipmsg.discuss.internal.translator;

import org.eclipse.core.runtime.CoreException;

/**
 * TODO translator IF
 */
public interface ITranslator {
	
	/**
	 * English to Japanese translation type
	 */
	public static final int ENGLISH_TO_JAPANESE = 0;
	
	/**
	 * Japanese to English translation type
	 */
	public static final int JAPANESE_TO_ENGLISH = 1;
	
	/**
	 * TODO translation source
	 * @param source translation source
	 * @param translationType 
	 * @return translated string data
	 * @throws CoreException
	 */
	public abstract String translate(String source, int translationType) throws CoreException;
}
