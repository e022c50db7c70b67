package info.valvito.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class IntentBrowserActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent receivedIntent = this.getIntent();
        Uri receivedUriData = receivedIntent.getData();
        String receivedAction = receivedIntent.getAction();

        // Re-dispatch the received intent so another app can handle it
        Intent intent = new Intent(receivedAction, receivedUriData);
        intent.putExtras(receivedIntent);

        if(receivedAction.equals(Intent.ACTION_SEND)) {
        	intent.setType("text/plain");
        }

        // No FLAG_ACTIVITY_NEW_TASK: with it the system answers RESULT_CANCELED at once
        startActivityForResult(intent, 999);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled: restore the browser window with the original intent
    	if(resultCode == RESULT_CANCELED){
    		Context context = getApplicationContext();
		    Intent oldIntent = getIntent();
		    Intent serviceIntent = new Intent(context, MainService.class);
		    
		    serviceIntent.setAction(Define.ACTION_RESTORE);
		    
		    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    
		    serviceIntent.putExtra("intent_data", oldIntent);
		    context.startService(serviceIntent);
    	}
    	
    	finish();
    }
}
