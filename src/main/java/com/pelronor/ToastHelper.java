/*
 * Shows a toast described by a UIToastParam on the application context, placed at the top, bottom
 * or centre according to location. Durations up to 2500 ms show a short toast once; longer ones
 * show a long toast that timers show again until the requested time has passed.
 */
package com.pelronor;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.UIToastParam;

import java.util.Timer;
import java.util.TimerTask;

public class ToastHelper {
	private static final String LOCATION_TOP = "top";
	private static final String LOCATION_BOTTOM = "bottom";
	
	
    public static void showToast(UIToastParam toastParam) {
        if (toastParam != null) {
           Context context = MDApplication.getContext();
           CharSequence msg = toastParam.msg;
           String location = toastParam.location;
           int duration = Toast.LENGTH_SHORT;
           boolean isRepeat = false;
           if(toastParam.duration > 2500) {
        	   duration = Toast.LENGTH_LONG;
        	   isRepeat = true;
           }
           // A null location, or any location other than top or bottom, leaves the toast centred.
           int g = Gravity.CENTER;
           if(LOCATION_TOP.equals(location)) {
        	   g = Gravity.TOP;
           } else if(LOCATION_BOTTOM.equals(location)) {
        	   g = Gravity.BOTTOM;
           }
           Toast toast = Toast.makeText(context, msg, duration);
           toast.setGravity(g, 0, 0);
           if(isRepeat) {
        	   showRepeatingToast(toast, toastParam.duration);
           } else {
        	   toast.show();
           }
        }
    }
    
    /**
     * Shows the toast at once and every 3000 ms after, while a second timer cancels the toast and
     * both timers after duration ms; e.g. 7000 shows it at 0, 3000 and 6000 ms and hides it at
     * 7000.
     */
    public static void showRepeatingToast (final Toast toast, int duration) {
	    final Timer mTimer = new Timer();
	    mTimer.schedule(new TimerTask() {

	        @Override
	        public void run() {

	            toast.show();
	        }
	    }, 0, 3000);

	    final Timer stopTimer = new Timer();
	    stopTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	            toast.cancel();
	            mTimer.cancel();
	            stopTimer.cancel();
	        }
	    }, duration);
	}
    
    public static void showToastText(String txt) {
    	UIToastParam param = new UIToastParam();
		param.msg = txt;
		showToast(param);
    }
    
}
