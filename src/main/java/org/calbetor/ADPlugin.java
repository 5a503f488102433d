/*
 * Handles two web-side actions. SetVisible reads a boolean from the first argument and passes it
 * to a Runnable that the host activity runs on its UI thread to show or hide the ad. ShowOffer
 * opens the offers wall from the offers library. Any exception is sent back through the callback
 * as an error.
 */
package org.calbetor;

import net.youmi.android.offers.OffersManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import phone.Neihan8;

public class ADPlugin  extends CordovaPlugin {
	@Override
    public boolean execute(String action,JSONArray data,CallbackContext callbackContext) throws JSONException {
		if (action.equals("SetVisible")) {
			try {
		    		boolean isVisible = data.getBoolean(0);
		    		// The ad view must be changed on the UI thread. Success is reported as soon as
		    		// the Runnable is posted, before it has run.
		    		this.cordova.getActivity().runOnUiThread(new PluginThread(isVisible)); 
		    		callbackContext.success();
		    	}catch (Exception e) {
		            System.err.println(e.toString());
		            callbackContext.error(e.toString());
		    	}
		}
		if (action.equals("ShowOffer")) {
			try{
				OffersManager.getInstance(this.cordova.getActivity()).showOffersWall();
				callbackContext.success();
			}catch(Exception e){
				e.printStackTrace();
				callbackContext.error(e.toString());
			}
		}
		// Returns true for both known actions even when they reported an error, so the bridge
		// treats only other action names as unknown.
		return action.equals("SetVisible") || action.equals("ShowOffer");
    }
	
	public  class PluginThread implements Runnable {
	    private boolean visibleValue;
	    public PluginThread(boolean value){
	    	visibleValue = value;
	    }
	    public void run() {
	    	// The cast ties this plugin to hosts whose activity is Neihan8.
	    	Neihan8 activity = (Neihan8)ADPlugin.this.cordova.getActivity();
	        activity.setAdVisible(visibleValue);
        }
	}
}
