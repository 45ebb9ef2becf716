/*
 * Combines a stored resource record, a live ResourceInfo session and the last RSSI into one
 * app-facing object; either source may be null. Getters prefer the record and fall back to the
 * session for the MAC address, resource id and serial number, while the text and location getters
 * need the record. The setters return this so callers can chain them, for example setting the RSSI
 * inline before the resource is handed to a listener. The time window comes from the record's
 * token info, and the access history comes from ServiceLogic, keyed by the Base64 resource id.
 */
package app.res;

import app.auth.logic.ServiceLogic;
import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Resource {
	
	private app.data.Resource resource = null;
	private ResourceInfo session = null;
	private int rssi = 0;

	/**
	 * Start and end are read as epoch milliseconds from the token's notBefore and notAfter
	 * strings. Returns null if the resource, its validities or either field is missing, or if
	 * either string does not parse; a parse failure logs both raw values first.
	 */
	public TimeWindow getTimeWindow() {
		if (resource == null) 
			return null;
		if (resource.getValidities() == null) 
			return null;
		// Validities are only tested for null; the dates themselves come from the token info.
		if (resource.getTokenInfo() != null &&
			resource.getTokenInfo().getNotBefore() != null &&
			resource.getTokenInfo().getNotAfter() != null) try {
			// Example: notBefore "0" and notAfter "86400000" give a window from the epoch to one
			// day later.
			return new TimeWindow(new Date( Long.valueOf(resource.getTokenInfo().getNotBefore())),
							 	  new Date( Long.valueOf(resource.getTokenInfo().getNotAfter())));
		} catch(NumberFormatException exception){
			AppUtil.log("OblenexResource", "Start date: " + resource.getTokenInfo().getNotBefore() + " End date: " + resource.getTokenInfo().getNotAfter());
			AppUtil.log("OblenexResource", String.valueOf(exception));
		} 
		return null;
	}
	
	/**
	 * Holds two dates and has no setters; its constructor is private, so only getTimeWindow
	 * creates one.
	 */
	public static final class TimeWindow {
		private Date start = null;
		private Date end = null;
		
		private TimeWindow(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
		public Date getEnd() {
			return end;
		}
		public Date getStart() {
			return start;
		}	
	} 
	
	public String getAdditionalInfo() {
		return resource != null ? 
				resource.getAdditionalInfo() : null;
	}
	
	public String getAddress() {
		return resource != null ? 
				resource.getAddress() : null;
	}
	
	public String getDescription() {
		return resource != null ? 
				resource.getDescription() : null;
	}	
	
	/**
	 * Latitude is stored as text. A missing record, a null value or the literal string "null"
	 * gives 0.0; any other text is parsed, and non-numeric text throws NumberFormatException.
	 */
	public double getLatitude() {
		return resource != null && resource.getLatitude() != null && 
		     ! resource.getLatitude().equals("null") ? 
			   Double.valueOf(resource.getLatitude()).doubleValue() : 0.0;
	}	
	
	/**
	 * Same rules as getLatitude, applied to the longitude text.
	 */
	public double getLongitude() {
		return resource != null && resource.getLongitude() != null && 
			 ! resource.getLongitude().equals("null") ? 
			   Double.valueOf(resource.getLongitude()).doubleValue() : 0.0;
	}		
	
	/**
	 * The record's value wins; the session's MAC address is used only when there is no record or
	 * the record has none.
	 */
	public String getMacAddress() {
		String macAddress = 
			resource != null ? resource.getMacAddress() : null;

		if (macAddress == null && session != null)
			macAddress = session.getMacAddress();

		return macAddress;
	}
	
	public int getRssi() {
		return rssi;
	}

	/**
	 * Same fallback as getMacAddress: record first, then session.
	 */
	public byte[] getResourceIdBytes() {
		byte[]  resourceId = 
			resource != null ? resource.getResourceIdBytes() : null;

		if (resourceId == null && session != null) 
			resourceId = session.getResourceIdBytes();

		return resourceId;
	}

	/**
	 * The Base64 text of the id is the key getHistory passes to ServiceLogic.getAccessLogs.
	 */
	protected String getResourceIdString(){
		return AppUtil.encodeBase64(getResourceIdBytes());
	}
	
	/**
	 * The record holds the serial number as an encoded string, decoded here; session bytes are the
	 * fallback when that yields null.
	 */
	public byte[] getSerialNumber() {
		byte[] serialNumber = 
			resource != null ? AppUtil.decodeBase64(resource.getSerialNumber()) : null;

		if (serialNumber == null && session != null)
			serialNumber = session.getSerialNumber();

		return serialNumber;
	}

	/**
	 * Without a record the resource counts as a soft token, which makes
	 * ResourceCallbacks.shouldMaintain return false for it.
	 */
	public boolean isSoftToken(){
		
		if (resource != null)
            return resource.isSoftToken();
            
		else return true;
	}

	/**
	 * Requires a record: unlike the other getters there is no null check, so a session-only
	 * Resource throws NullPointerException here.
	 */
	public boolean isValidNow() {
		return this.resource.isValidAt(new Date());
	}
	
	@Override
	public String toString(){

		// Session text comes first, then record text, each on its own line; the rssi line is
		// always appended.
		StringBuffer buffer = new StringBuffer();

		if (session != null) {
			buffer.append(session.toString());
			buffer.append("\n");
		}

		if (resource != null) {
			buffer.append(resource.toString());
			buffer.append("\n");
		}
	
		buffer.append("  rssi: " + rssi);
	
		return buffer.toString();
	}

	protected Resource setSession(ResourceInfo session){
		
		this.session = session;
		
		return this;
	}

	protected Resource setResource(app.data.Resource resource){
		
		this.resource = resource;
		
		return this;
	}

	/**
	 * Returns this, so a notifier can stamp the latest RSSI on a looked-up Resource while passing
	 * it on.
	 */
	protected Resource setRssi(int rssi){
		this.rssi = rssi;
		return this;
	}

	/**
	 * Each constructor fills one source; the other stays null until its setter is called.
	 */
	protected Resource(app.data.Resource resource){
		this.resource = resource;
	}
	
	protected Resource(ResourceInfo session){
		this.session = session;
	}
	
	/**
	 * History is looked up by the encoded resource id, and the list keeps the order the logic
	 * returns.
	 */
	public List<Sample> getHistory() {
		// The returned list is iterated directly, so getAccessLogs must not return null.
		List<app.data.TimeWindow> accessLogs = ServiceLogic.getAccessLogs(this.getResourceIdString());
		Iterator<app.data.TimeWindow> iterator = accessLogs.iterator();
		List<Sample> samples = new LinkedList<Sample>();
		while (iterator.hasNext()) samples.add(new Sample(iterator.next()));
		return samples;
	}
	/**
	 * Read-only copy of one access log entry.
	 */
	public static final class Sample {
		
		private java.util.Date timestamp = null;
		private int status = 0;
		private int reason = 0;	

		public java.util.Date getTimestamp() {
			return timestamp;
		}
		public int getStatus() {
			return status;
		}
		public int getReason() {
			return reason;
		}
		

		private Sample(app.data.TimeWindow window) {
			// The log's millisecond timestamp becomes a Date; for example, 0 is the epoch.
			this.timestamp = new java.util.Date(window.getTimestamp());
			this.status = window.getStatus();
			this.reason = window.getReason();
		}
	}
}
