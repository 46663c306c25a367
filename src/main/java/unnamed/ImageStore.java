package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * PLAIN STAND-IN for the channel and fee-code source of the original distribution (its encrypted codes are not in
 * the tree). It answers direct-code mode with empty codes, so ChannelInfo builds empty SMS data.
 */
public final class ImageStore {

	/**
	 * The MIDlet is not kept.
	 */
	public ImageStore(MIDlet midlet) {
	}

	/** -1 direct-code mode (0 would be SDK mode) */
	public static int getPackageId() {
		// Always -1, so callers only ever see direct-code mode.
		return -1;
	}

	/** null: ChannelInfo uses its default name */
	public static String getAppName() {
		return null;
	}

	/** channel id and SDK code */
	public static String[] getSdkCodes(int n) {
		return new String[] {"", ""};
	}

	public static String getCpidTag() {
		return "";
	}

	public static String getCpidKey() {
		return "";
	}

	/** the two fee codes of fee number feeNo */
	public String[] getCodes(int feeNo, int n) {
		// Both codes are empty for every feeNo and n.
		return new String[] {"", ""};
	}
}
