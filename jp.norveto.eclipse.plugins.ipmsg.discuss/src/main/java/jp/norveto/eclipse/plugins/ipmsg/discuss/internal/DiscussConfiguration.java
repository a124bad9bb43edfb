package jp.norveto.eclipse.plugins.ipmsg.discuss.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * TODO Preference Class
 */
public class DiscussConfiguration {
	
	/**
	 * the translatorSiteUrl
	 */
	private String translatorSiteUrl;
	
	/**
	 * The translationType who is sent to the translate site
	 */
	private String translationType;

	/**
	 * The english to japanese who is sent to the translate site
	 */
	private String englishToJapanese;
	
	/**
	 * the japanese to english who is sent to the translate site
	 */
	private String japaneseToEnglish;
	
	/**
	 * the before source who is sent to the translate site
	 */
	private String beforeSource;
	
	/**
	 * the translate site other parameter
	 */
	private Set otherParameters;
	
	/**
	 * the translatin result start
	 */
	private String translationResultStart;
	
	/**
	 * the translation result end
	 */
	private String translationResultEnd;

    /**
     * wiki site URL
     */
    private String wikiSiteUrl;

	/**
	 * @return Returns the beforeSource.
	 */
	public String getBeforeSource() {
		return beforeSource;
	}
	/**
	 * @param beforeSource The beforeSource to set.
	 */
	public void setBeforeSource(String beforeSource) {
		this.beforeSource = beforeSource;
	}
	/**
	 * @return Returns the englishToJapanese.
	 */
	public String getEnglishToJapanese() {
		return englishToJapanese;
	}
	/**
	 * @param englishToJapanese The englishToJapanese to set.
	 */
	public void setEnglishToJapanese(String englishToJapanese) {
		this.englishToJapanese = englishToJapanese;
	}
	/**
	 * @return Returns the japaneseToEnglish.
	 */
	public String getJapaneseToEnglish() {
		return japaneseToEnglish;
	}
	/**
	 * @param japaneseToEnglish The japaneseToEnglish to set.
	 */
	public void setJapaneseToEnglish(String japaneseToEnglish) {
		this.japaneseToEnglish = japaneseToEnglish;
	}
	/**
	 * @return Returns the otherParameters.
	 */
	public Set getOtherParameters() {
		// Returns the live set, not a copy, so changes made by the caller change this
		// configuration.
		return otherParameters;
	}
	/**
	 * @param otherParameters The otherParameters to set.
	 */
	public void setOtherParameters(Set otherParameters) {
		// Keeps the caller's set by reference.
		this.otherParameters = otherParameters;
	}
	/**
	 * @return Returns the translatorSiteUrl.
	 */
	public String getTranslatorSiteUrl() {
		return translatorSiteUrl;
	}
	/**
	 * @param translatorSiteUrl The translatorSiteUrl to set.
	 */
	public void setTranslatorSiteUrl(String translatorSiteUrl) {
		this.translatorSiteUrl = translatorSiteUrl;
	}
	/**
	 * @return Returns the translationResultEnd.
	 */
	public String getTranslationResultEnd() {
		return translationResultEnd;
	}
	/**
	 * @param translationResultEnd The translationResultEnd to set.
	 */
	public void setTranslationResultEnd(String translationResultEnd) {
		this.translationResultEnd = translationResultEnd;
	}
	/**
	 * @return Returns the translationResultStart.
	 */
	public String getTranslationResultStart() {
		return translationResultStart;
	}
	/**
	 * @param translationResultStart The translationResultStart to set.
	 */
	public void setTranslationResultStart(String translationResultStart) {
		this.translationResultStart = translationResultStart;
	}
	/**
	 * @return Returns the translationType.
	 */
	public String getTranslationType() {
		return translationType;
	}
	/**
	 * @param translationType The translationType to set.
	 */
	public void setTranslationType(String translationType) {
		this.translationType = translationType;
	}
	/**
	 * 
	 * @return the Object's string data
	 * @throws CoreException 
	 */
	public String getOtherParametersAsString() throws CoreException {
		// Writes the whole set with Java serialization and Base64-encodes the bytes so it fits in
		// one string preference. Every element must be Serializable; if not, the IOException
		// becomes a CoreException with ERROR_WRITE_PREFERENCE. A null set is written as a
		// serialized null and reads back as null, not as an empty set.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(otherParameters);
			byte[] bytes = baos.toByteArray();
			return Base64.getMimeEncoder().encodeToString(bytes);
		} catch (IOException e) {
			IStatus status = new Status(
					Status.ERROR, 
					DiscussPlugin.getInstance().getUniqueIdentifier(), 
					DiscussViewConstants.ERROR_WRITE_PREFERENCE,
					"Write preference error.", 
					e);
			throw new CoreException(status);
		}
	}
	/**
	 * set string data to otherParameter
	 * @param source
	 * @throws CoreException 
	 */
	public void setOtherParametersAsString(String source) throws CoreException {
		try {
			// A null or empty string gives a new empty HashSet, so an unset preference never
			// leaves the field null.
			if(source != null && source.length() != 0) {
				byte[] bytes = Base64.getMimeDecoder().decode(source);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				// The stored object must be a Set. Another type throws ClassCastException, which
				// is not caught or wrapped here.
				otherParameters = (Set) ois.readObject();
			} else {
				otherParameters = new HashSet();
			}
		} catch (IOException e) {
			IStatus status = new Status(
					Status.ERROR,
					DiscussPlugin.getInstance().getUniqueIdentifier(),
					DiscussViewConstants.ERROR_READ_PREFERENCE,
					"Read preference error.",
					e);
			throw new CoreException(status);
		} catch (ClassNotFoundException e) {
			IStatus status = new Status(
					Status.ERROR,
					DiscussPlugin.getInstance().getUniqueIdentifier(),
					DiscussViewConstants.ERROR_READ_PREFERENCE,
					"Read preference error.",
					e);
			throw new CoreException(status);
		}
	}
    public String getWikiSiteUrl() {
        return wikiSiteUrl;
    }
    public void setWikiSiteUrl(String wikiSiteUrl) {
        this.wikiSiteUrl = wikiSiteUrl;
    }
}
