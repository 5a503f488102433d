/*
 * Takes a share request from the web side as a JSON object in the first argument. It stores the
 * title and imageurl in fields, then shows the share content on the host activity's UI thread. The
 * fields are set before the Runnable is posted, and the Runnable reads them only when it runs.
 */
package org.calbetor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import phone.Neihan8;

public class BaiduSharePlugin  extends CordovaPlugin {

	private String title;//分享自定义内容
	private String imageurl;//图片网址
	
	@Override
    public boolean execute(String action,JSONArray data,CallbackContext callbackContext) throws JSONException {
		if (action.equals("ShowShareContent")) {
			try {
		    		JSONObject jsonObj = data.getJSONObject(0);
		    		// Both keys are required.
		    		title = jsonObj.getString("title");
		    		imageurl = jsonObj.getString("imageurl");
		    		// Success is reported once the Runnable is posted, before the share content
		    		// appears.
		    		this.cordova.getActivity().runOnUiThread(new PluginThread()); 
		    		callbackContext.success();
		    	}catch (Exception e) {
		            System.err.println(e.toString());
		            callbackContext.error(e.toString());
		    	}
		}
		return action.equals("ShowShareContent");
    }
	
	public  class PluginThread implements Runnable {
		public void run() {
	    	Neihan8 activity = (Neihan8)BaiduSharePlugin.this.cordova.getActivity();
	        // Reads the fields when it runs, not when it is created, so it uses whatever values
	        // the latest call stored.
	        activity.ShowShareContent(title,imageurl);
        }
	}
}
