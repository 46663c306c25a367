package unnamed;

import CE.Camera;

/**
 * Opens the "more games" link (JAD property MoreGamesUrl; nothing happens when it is absent).
 */
final class MoreGamesTask implements Runnable {

	MoreGamesTask() {
	}

	/**
	 * Any exception from reading the property or from the request is swallowed, so the caller
	 * learns nothing either way.
	 */
	public final void run() {
		try {
			String url = Camera.midlet.getAppProperty("MoreGamesUrl");
			if (url != null) {
				Camera.midlet.platformRequest(url);
			}
		} catch (Exception e) {
			// a failed platform request is ignored
		}
	}
}
