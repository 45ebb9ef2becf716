package fi.oblenex.bitwardskeyapp;

import android.content.Context;

import app.res.session.AppSession;

import fi.oblenex.service.common.AppUtil;

public class ServiceStarter implements AppSession.Listener {
  @Override
  public void onNotify(Context context, AppSession session) {
	AppUtil.log("OblenexServiceStarter", "notify()");
	// Re-initializes the service on each session notification.
	OblenexUtil.initOblenexService(context);
  }
}
