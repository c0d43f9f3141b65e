/*
 * Opens the static link in an external viewer on its first resume and hides the lock pager
 * meanwhile. On the next resume, when the user returns, it shows the pager again and finishes. The
 * static firstTime flag chooses between these two paths.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import ru.elvodex.lockfree.util.L;

public class BrowserBackActivity extends Activity
{
	public static boolean firstTime = true;
	public static String link;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		L.d("myLogs", "onResume");
		
		// First resume opens the link; the next one means the user came back from the browser
		if (firstTime)
		{
			firstTime = false;
			if (link != null)
			{
				Uri address;
				try
				{
					address = Uri.parse(link);
					Intent openlink = new Intent(Intent.ACTION_VIEW, address);
					
					startActivity(openlink);
					// The pager stays hidden while the viewer is in front; the returning resume
					// makes it visible again.
					LockPagerView.getHardInstance().setVisibility(View.GONE);
				} catch (Exception e)
				{
					// If parsing or launching the link throws, the pager is marked not to close
					// and the activity finishes at once.
					LockPagerView.getHardInstance().dontClose = true;
					finish();
				}
			}
		}
		else
		{
			// dontClose is set before the pager is shown again and the activity finishes.
			LockPagerView.getHardInstance().dontClose = true;
			LockPagerView.getHardInstance().setVisibility(View.VISIBLE);
			finish();
		}
	}
	
}
