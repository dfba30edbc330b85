package unnamed;

import java.util.TimerTask;

/*
 * Work done off the screen's thread: 12 the reminder after a load, 30 an exchange that the
 * server opened, 31 a sync of the account's lists.
 */
public final class Task extends TimerTask {
	public final int kind;
	public BrowserView view;
	public ConnectionInputStream stream;
	public long runAt;

	public Task(int kind) {
		this.kind = kind;
	}

	public void run() {
		long wait = runAt - System.currentTimeMillis();
		if (wait > 0) {
			BrowserView.waitOn(this, (int) wait);
			if (runAt > System.currentTimeMillis()) {
				run();
				return;
			}
		}
		switch (kind) {
			case 12:
				if (Page.syncPending && Page.syncEnabled && Platform.screen.isShown()) {
					Platform.screen.alert("Reminder", "Your bookmarks are not synchronised yet");
				}
				return;
			case 30:
				Page.readAccount(stream);
				return;
			case 31:
				if (Page.syncTask == this || Page.syncTask == null) {
					Page.syncTask = null;
					Page.sync();
					if (view.currentTab != null && view.currentTab.isInternal()) {
						view.refresh();
					}
				}
				return;
		}
	}
}
