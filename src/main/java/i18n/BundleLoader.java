/*
 * Gives the i18n.messages resource bundle for the default locale.
 */
package i18n;

import java.util.ResourceBundle;

public final class BundleLoader {

	private BundleLoader() {
	}

	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle("i18n.messages");
	}
}
