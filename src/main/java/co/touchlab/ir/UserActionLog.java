/*
 * Records user interactions (button and view clicks, long clicks, and activity creation and
 * resumption) as USER_ACTION entries in the MemLog buffer, each under a fixed tag for its event
 * kind. The abstract listeners wrap View callbacks: they log under the name given at construction,
 * then call the subclass's Logged method.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.view.View;

public class UserActionLog
{

	public static void buttonClicked(String buttonId)
	{
		MemLog.ua("BUTTON_CLICK", "Button " + buttonId + " clicked");
	}

	public static void viewClicked(String clickedName)
	{
		MemLog.ua("CLICK", "View '" + clickedName + "' clicked");
	}

	public static void viewLongClicked(String clickedName)
	{
		MemLog.ua("LONG_CLICK", "View '" + clickedName + "' long clicked");
	}

	public static void activityCreated(String activityName)
	{
		MemLog.ua("ACTIVITY_CREATED", "Activity " + activityName + " created");
	}

	public static void activityResumed(String activityName)
	{
		MemLog.ua("ACTIVITY_RESUMED", "Activity " + activityName + " resumed");
	}

	/**
	 * Logs under the ACTIVITY_CREATED tag, the same as activityCreated.
	 */
	public static void activityStarted(Activity activity)
	{
		String name = pullClassName(activity);
		activityCreated(name);
	}

	public static void activityResumed(Activity activity)
	{
		String name = pullClassName(activity);
		activityResumed(name);
	}

	/**
	 * Removes the package prefix: "com.example.MainActivity" becomes "MainActivity", and a name
	 * without a dot is returned unchanged.
	 */
	private static String pullClassName(Activity activity)
	{
		String name = activity.getClass().getName();
		int lastDot = name.lastIndexOf('.');
		if(lastDot > -1)
			name = name.substring(lastDot + 1);
		return name;
	}

	public abstract static class OnClickListener implements View.OnClickListener
	{
		private String name;

		protected OnClickListener(String name)
		{
			this.name = name;
		}

		public abstract void onClickLogged(View v);

		@Override
		public void onClick(View v)
		{
			UserActionLog.viewClicked(name);
			this.onClickLogged(v);
		}
	}

	public abstract static class OnLongClickListener implements View.OnLongClickListener
	{
		private String name;

		protected OnLongClickListener(String name)
		{
			this.name = name;
		}

		public abstract boolean onLongClickLogged(View v);

		@Override
		public boolean onLongClick(View v)
		{
			UserActionLog.viewLongClicked(name);
			// The subclass's return value is passed through as the consumed flag for the long
			// click.
			return this.onLongClickLogged(v);
		}
	}
}
