package app.res;

import fi.oblenex.service.common.AppUtil;

/**
 * The app's choice among the locks found goes back to the engine as the lock's address; null
 * cancels.
 */
class SelectionCallback implements OblenexService.ResourceSelector {

	final SelectResourceNotifier notifier;

	SelectionCallback(SelectResourceNotifier notifier){
		this.notifier = notifier;
	}

	@Override
	public void select(Resource resource) {

		String address = resource != null ? resource.getMacAddress() : null;
		AppUtil.log("OblenexService", "select(" + address + ")");

		this.notifier.callback.onResourceSelected(address);
	}
}
