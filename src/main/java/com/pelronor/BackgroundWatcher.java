/*
 * Shows a delayed warning toast when an activity is sent to the background, unless it is cancelled
 * first. watch() queues a task on one shared Timer that fires after 2000 ms, and cancelLast()
 * disarms and drops the newest queued task, so the two calls pair up last-in first-out. A fired
 * task moves to the UI thread and, if still active, shows the toast and removes itself from the
 * list.
 */
package com.pelronor;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台监控，用于在活动切换至后台后予以提示
 */
public class BackgroundWatcher {

	private Timer timer = null;
	private List<ToastTask> watchers = null;
	private static volatile BackgroundWatcher instance;

	private BackgroundWatcher() {
		watchers = new ArrayList<>();
		timer = new Timer();
	}

	public static synchronized BackgroundWatcher getInstance() {
		if ( instance == null ) {
			instance = new BackgroundWatcher();
		}
		return instance;
	}

	public void watch(Activity context) {
		ToastTask watcher = new ToastTask(context);
		watchers.add(watcher);
		timer.schedule(watcher, 2000);
	}

	public void cancelLast() {
		if ( watchers.size() > 0 ) {
			ToastTask watcher = watchers.get(watchers.size() - 1);
			// The timer is not told about this, so the task still fires, but the active check
			// makes it do nothing.
			watcher.setActive(false);
			watchers.remove(watchers.size() - 1);
		}
	}

	class ToastTask extends TimerTask {
		private Activity activity;
		private boolean active = true;

		public ToastTask(Activity activity) {
			this.activity = activity;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (active) {
						Toast.makeText(activity, "已切换至后台运行，请注意观察运行环境是否安全！", Toast.LENGTH_SHORT).show();
						watchers.remove(ToastTask.this);
					}
				}
			});
		}
	}
}
