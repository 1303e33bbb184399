package com.lorsatia.api;

/**
 * The listener of a comparison that nobody listens to: it ignores what it is told, the
 * comparison throws its errors itself.
 */
class NullListener implements ComparisonListener {

	public void onWarning(CategorizedException e) {
	}

	public void onError(CategorizedException e) {
	}

	public void onFatalError(CategorizedException e) {
	}
}
