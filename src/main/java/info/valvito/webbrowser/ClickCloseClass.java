/*
 * Click listener that stops the given MainService whenever its view is tapped.
 */
package info.valvito.webbrowser;

import android.view.View;

public class ClickCloseClass implements View.OnClickListener
{
	MainService mService;

	public ClickCloseClass(MainService service)
	{
		mService = service;
	}

	@Override
	public void onClick(View v) 
	{
		mService.stopSelf();		
	}
	
}
