/*
 * Listener that, when notified by the service, logs the call and initializes the access service
 * again, ignoring the passed session.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;

import app.res.OblenexService;

import fi.oblenex.service.common.AppUtil;

public class ServiceStarter implements OblenexService.Listener {
  @Override
  public void onNotify(Context context, OblenexService session) {
	AppUtil.log("OblenexServiceStarter", "notify()");
	KeyAppUtil.initAccessService(context);
  }
}
