/*
 * Connects resource listener events to the service and the app. buildMaintenanceStart and
 * buildMaintenanceResponse each resolve the resource from the session, fill in a missing serial
 * number and id, and handle any error notifications before building their result. Whether
 * maintenance data such as blacklist and pin codes is sent is decided by shouldMaintain.
 * onMaintenanceComplete then reports to the event dispatcher what the sent credentials contained.
 * The service and store given at construction are shared with every notifier created here.
 */
package app.res;

import app.auth.logic.ServiceException;
import app.auth.logic.ServiceLogic;
import app.data.AppStore;
import app.data.Criteria;
import app.data.Options;
import app.data.Token;
import app.resourceinfo.Credentials;
import app.resourceinfo.Flags;
import app.resourceinfo.ResourceInfo;
import app.resource.listener.ResourceEventDispatcher;
import app.resource.listener.ResourceListener;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.common.ServerTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Listener events are posted to service.handler as notifier tasks. The two maintenance builders
 * and onMaintenanceComplete run on the calling thread and return their result directly.
 */
class ResourceCallbacks implements ResourceListener.ResourceEventCallback {
	
	/**
	 * Notifiers reach the service's session, listener, handler and state through this field.
	 */
	final OblenexService service;
    final AppStore store;

	ResourceCallbacks(OblenexService service, AppStore store){
		
		this.service = service;
		this.store = store;
	}
	
	/**
	 * Completes a session that lacks its serial number or id from the stored resource: by id when
	 * the session has one, otherwise by MAC address for BLE sessions. Both values are copied, so
	 * the id is rewritten too, and the cast requires the session to be a ResourceInfoImpl. A
	 * failed lookup is only logged.
	 */
	private void fillResourceDetails(ResourceInfo session) {
		try {
			
			if (session.getSerialNumber() == null || session.getResourceIdBytes() == null) {
				
				Resource resource = null;
				
				if (session.getResourceIdBytes() != null)
				    resource = this.service.findResourceById(session.getResourceId());
					
				else if (session.isBle()) 
					resource = OblenexService.findResource(this.service, session.getMacAddress());

				if (resource != null) {
					
					((app.resourceinfo.ResourceInfoImpl) session).setSerialNumber(resource.getSerialNumber());
					((app.resourceinfo.ResourceInfoImpl) session).setResourceId(resource.getResourceIdBytes());
				}
				
			}

		} catch (ServiceException exception) {
			AppUtil.log("OblenexService", exception.getMessage(), exception);
		}
	}

	
	/**
	 * Returns null on ServiceException, so a failed lookup is handled like an unknown resource.
	 */
	private Resource lookupResource(ResourceInfo session) {
		
		try {
		    return OblenexService.resolveResource(this.service, session);
		    
		} catch (ServiceException exception) {
		    AppUtil.log("OblenexService", "Ignored exception: " + exception.getMessage(), exception);
			return null;
		}
	}

	/**
	 * Logs the result code and error TLVs, marks the resource's pin code summary DELIVERED and its
	 * blacklist summary FAILED, and schedules a PIN_DELIVERY_FAILED_ENDPOINT delivery report. It
	 * then resets the session.
	 */
	final void handleErrorNotifications(ResourceInfo session){
		
	    AppUtil.log("OblenexService", "Received error notifications (ignored for now)");

	    byte[] resultData = session.getResultCode();
	    if (resultData != null)
	    	AppUtil.log(
	    		"OblenexService", 
	    		"Error indicated by result data: " + AppUtil.toHexString(resultData));

	    AppUtil.log(
	    	"OblenexService", 
	    	"Error notification TLVs: " + AppUtil.toHexString(session.getErrorNotifications()));

    	lookupResource(session);
    	
	    final AppStore database = AppStore.getInstance(AppUtil.getContext());
	    // This same Options object is captured by the delayed report below.
	    final Options options = database.getPinCodeSummary(session.getResourceId());
	    
	    database.updatePinCodeStatus(options, "DELIVERED");
	    database.updateBlackListStatus(database.getBlackListSummary(session.getResourceId()), "FAILED");
         
        // The report runs 5000 ms later on the ErrorHandler handler; catching Throwable keeps a
        // failing report from breaking that handler's thread.
        AppUtil.getHandler("ErrorHandler").postDelayed(new Runnable() {
        		
        	@Override
        	public void run() {
        		try {
	        	  	AppUtil.log("OblenexService", "Handling error notifications...");
					ServiceLogic.submitDeliveryReport(options, "PIN_DELIVERY_FAILED_ENDPOINT");
        		} catch (Throwable exception) {
        			AppUtil.log("OblenexService", exception.getMessage(), exception);
        		}
        	}
        }, 5000);
    	
	    // The reset comes after every read of the session above; the delayed task needs only
	    // options.
	    session.reset();
	}	

	/**
	 * False for a null session or when no auth token exists for its id; true only for the
	 * REGULAR_TOKEN kind.
	 */
	final boolean isRegularToken(ResourceInfo session) {

		if (session == null) return false;
		Token token = ServiceLogic.getAuthToken(session.getResourceIdBytes());
		if (token == null) return false;
		return (token.getKind() == Token.TokenKind.REGULAR_TOKEN);
	}
	
	@Override
	public Flags	buildMaintenanceStart(ResourceInfo session) {

	    AppUtil.log("OblenexService", "onResourceMaintenance()");

		// The resource is resolved from the session as received, before fillResourceDetails
		// changes it.
		Resource resource = lookupResource(session);
		
		this.fillResourceDetails(session);

	    if (session.getErrorNotifications() != null) 
            this.handleErrorNotifications(session);    

	    Flags.FlagsBuilder flags = new Flags.FlagsBuilder();

	    ResourceEventDispatcher dispatcher = ResourceEventDispatcher.getInstance();

	    // Logs or a battery alarm are sent only when a serial number is known, which
	    // fillResourceDetails may have just supplied.
	    if (session.getBatteryAlarm() != null || session.getResourceLogs().size() > 0) {

		    if (session.getSerialNumber() != null) { 

    	        AppUtil.log("OblenexService", "There are logs and/or battery alarm, sending maintenance to server...");
        	    dispatcher.onBatteryAlarmOrLogReceived(session);   
  		   		
		    }  else {
		    	
    		    AppUtil.log("OblenexService", "WARNING: Got log/alarm from resource, but no serialNr/resourceId -> cannot send log to server");
    		}
	    }  

		// All flags are enabled when shouldMaintain allows it; otherwise the builder's defaults
		// are returned.
		if (this.shouldMaintain(resource))
		   
			flags.enableAll();

	    return flags.build();
	}
	
	@Override
	public void onResourceNotFound(ResourceInfo session){
		
	    this.service.handler.post(new ResourceNotFoundNotifier(this, session));
	}
	
	@Override
	public void onAccessDenied(ResourceInfo session){
		
	    this.service.handler.post(new AccessDeniedNotifier(this, session));	
	}
	
	@Override
	public void onSelectResource(
	    String[] addresses, ResourceListener.ResourceSelectCallback callback){
		
	    this.service.handler.post(new SelectResourceNotifier(this, addresses, callback));
	}
	
	@Override
	public void onAccessGranted(ResourceInfo session){
        
        this.service.handler.post(new AccessGrantedNotifier(this, session));
	}

	@Override
	public void onResourceError(int error, ResourceInfo session){
		
	    this.service.handler.post(new ResourceErrorNotifier(this, error, session));
	}	
	

	@Override
	public void onResourceUpdate(String macAddress, int rssi){
		
		this.service.handler.post(new RssiUpdateNotifier(this, macAddress, rssi));	
	}
    
    @Override
    public void onResourceFound(String macAddress, int rssi){
		this.service.handler.post(new ResourceFoundNotifier(this, macAddress, rssi));
	}
	
	@Override
	public void onResourceLost(String macAddress){
		this.service.handler.post(new ResourceLostNotifier(this, macAddress));
	}
	
	/**
	 * Checks run in order: the skip.maintenance preference wins, then an unresolved resource means
	 * maintain, then soft tokens and an idle session skip maintenance. Example: with the
	 * preference off and resource null, the result is true.
	 */
	private boolean shouldMaintain(Resource resource){
		
	    // opt-out preference
          if (Preferences.getInstance().getBoolean("skip.maintenance")) 
            return false;
		
		if (resource == null)
			return true;
		
		// is softtoken?
        if (resource.isSoftToken()) 
        	return false;
          
        if (this.service.session.isIdle())
            return false; 

		return true;
	}
	
	@Override
	public Credentials buildMaintenanceResponse(ResourceInfo session){
	    AppUtil.log("OblenexService", "onResourceConfiguration()");

		Resource resource = lookupResource(session);
		
		this.fillResourceDetails(session);

	    if (session.getErrorNotifications() != null) 
            this.handleErrorNotifications(session);

	    Credentials.CredentialsBuilder response = new Credentials.CredentialsBuilder();

	    ResourceEventDispatcher dispatcher = ResourceEventDispatcher.getInstance();
		
		// Every addition to the response needs a serial number; without one, only a warning is
		// logged, and only if logs or an alarm arrived.
		if (session.getSerialNumber() != null) {
			
	   		AppUtil.toBase64String(session.getSerialNumber());
	   		
	    	String resourceId = AppUtil.toBase64String(session.getResourceIdBytes());
	    		
   			// A clock difference over 5 * 60 * 1000 = 300000 ms in either direction requests a
   			// time setting; for example, a resource 6 minutes behind gives 360000 > 300000.
   			if (session.getResourceTime() != null && 
   				Math.abs(session.getResourceTime().getTime() - ServerTime.getServerTime()) > 5 * 60 * 1000) {
   				
   				AppUtil.log("OblenexService", "Resource time is off more than 5min, doing settime...");
   				
   	   			// If the dispatcher returns null, the time setting stays unset and the failure is
   	   			// only logged.
   	   			byte[] settime = dispatcher.onServerRequest(session);
   	   			
   	   			if (settime != null)
   	   				response.setTimeSetting(settime);
   	   			else 
   	   				AppUtil.log("OblenexService", "Getting settime command failed");
   	   		}

		    // battery alarms and logs
		    if (session.getBatteryAlarm() != null || session.getResourceLogs().size() > 0) {

                AppUtil.log("OblenexService", "There are logs and/or battery alarm, sending maintenance to server...");
                dispatcher.onBatteryAlarmOrLogReceived(session);
		    } 

   	   		// Blacklist and pin codes are read by the Base64 resource id and added only when
   	   		// shouldMaintain allows it.
   	   		if (this.shouldMaintain(resource)) {
				
				AppStore database = AppStore.getInstance(AppUtil.getContext());
				
				try {
					List<Criteria> pending =  database.getPendingBlackList(resourceId);
				
					ByteArrayOutputStream blacklist = new ByteArrayOutputStream();
					
					// Decoded values are joined in list order into one array for the blacklist
					// field. An empty list leaves the field unset, and an IOException skips only
					// this part.
					if (pending.size() > 0) {
						for (Criteria criteria : pending) {
							for (String value : criteria.getValues()) {
								blacklist.write(AppUtil.decodeBase64(value));
							}
						}
						
						response.setBlacklist(blacklist.toByteArray());
					}
				} catch (IOException exception) {
					
					AppUtil.log("OblenexService", exception.getMessage());
				}
					
				try {
					List<Options> pinCodes = database.getPinCodes(resourceId);
					
					ByteArrayOutputStream pinCodeBuffer = new ByteArrayOutputStream();
					
					// Same layout for pin codes in the pinCodeSettings field. An IOException here
					// does not undo the blacklist part.
					if (pinCodes.size() > 0) {
						for (Options pinUpdate :  pinCodes) {
							for (String value : pinUpdate.getValues()) {
		
								pinCodeBuffer.write(AppUtil.decodeBase64(value));
							}
						}
							
						response.setPinCodeSettings(pinCodeBuffer.toByteArray());
					}
				} catch (IOException exception) {
					
			        AppUtil.log("OblenexService", exception.getMessage(), exception);
				}
			}
		
	    } else if (session.getBatteryAlarm() != null || session.getResourceLogs().size() > 0) {
   	   		
		    AppUtil.log(
		    	"OblenexService", 
		    	"WARNING: Got log/alarm from resource, but no serialNr/resourceId -> cannot send log to server");
	    }
        
	    // The built response is returned even when nothing was set on it.
	    return response.build();
	}
	
	@Override
    public void onMaintenanceComplete(ResourceInfo session, Credentials configurations) {

        AppUtil.log("OblenexService", "onMaintenanceComplete() ");

        if (session.getErrorNotifications() != null)
            this.handleErrorNotifications(session);
    	
        ResourceEventDispatcher dispatcher = ResourceEventDispatcher.getInstance();

        // Delivery events fire only for the parts the sent credentials contained; null
        // configurations skip both.
        if (configurations != null) {
        	if (configurations.hasBlacklist())
        	    dispatcher.onBlacklistDelivered(session);

        	if (configurations.hasPinCodeSettings()) 
        	    dispatcher.onPinCodeDelivered(session);
		}

        // Firmware info, when present, is passed to the dispatcher as resource info.
        if (session != null && session.getFirmwareInfo() != null)
          
            dispatcher.onResourceInfoReceived(session);       
    }


	@Override
	public void onResourceDisconnected(String macAddress){
		
		this.service.handler.post(new DisconnectNotifier(this, macAddress));
	}
}
