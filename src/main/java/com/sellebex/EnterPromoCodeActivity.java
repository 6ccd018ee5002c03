/*
 * Collects a promo code, sends it with the caller's userId and an MD5 signature to a server on a
 * worker thread, and returns the granted coins as the activity result. enterCode disables the
 * buttons, stores code and user in static fields and starts the request. The worker always posts
 * the raw reply to ServerResponseHandler on the main thread, which re-signs the reply from the
 * same static values and either finishes with RESULT_OK or shows a toast. The requesting flag is
 * set by enterCode and cleared by the handler, and it blocks back while a request runs.
 */
package com.sellebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calrozo.sellebex24.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EnterPromoCodeActivity extends Activity {

	/**
	 * Secret mixed into both the request signature and the check of the reply, so both sides must
	 * use the same value.
	 */
	private final static String INNER_TOKEN = "YOUR_PROMO_TOKEN";
	//statuses from server
	private final static int STATUS_OK = 0;
	private final static int STATUS_PROMO_CODE_IS_FULLY_USED = 100;
	private final static int STATUS_PROMO_CODE_WAS_USED_BY_USER = 200;
	private final static int STATUS_PROMO_CODE_DOESNT_EXIST = 400;
	
	/**
	 * Static so the static handler can rebuild the reply signature from the code and user that
	 * were sent; a new request overwrites them.
	 */
	private static String promoCode = "";
	private static String userId = "";
	public boolean requesting = false;
	
	/**
	 * Created on the main thread along with the activity, so messages sent from the worker are
	 * handled on the main thread, where views may be touched.
	 */
	private final ServerResponseHandler serverResponseHandler = new ServerResponseHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_promo_code);
		// Default result, so leaving through cancel, back or a restore reports RESULT_CANCELED
		// unless a verified reply replaces it.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Recreation from saved state closes the screen rather than rebuilding it, keeping the
		// cancelled result set in onCreate.
		finish();
	}
	
	public void enterCode(View view){
		if (!Tools.isNetworkConnected(getApplicationContext())){
			Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
		}else{
			requesting = true;
			Button btnEnterCode = (Button) findViewById(R.id.buttonEnterCode);
			btnEnterCode.setEnabled(false);
			Button btnCancel = (Button) findViewById(R.id.buttonCancel);
			btnCancel.setEnabled(false);
			
			EditText promoEditText = (EditText) findViewById(R.id.editTextPromoCode);
			promoCode = promoEditText.getText().toString();

			userId = getIntent().getStringExtra("userId");
			
			// Request signature is MD5 of code, user and secret joined with '|', e.g. code ABC and
			// user 42 hash "ABC|42|" followed by the secret.
			final String md5 = Tools.generateMD5(promoCode + "|" + userId + "|" + INNER_TOKEN);


		    	new Thread( new Runnable() { 
		    	     public void run() { 
		    	    	 HttpClient httpClient = new DefaultHttpClient(); 
		    	    	 HttpPost httpPost = new HttpPost("http://203.0.113.10/server/promov2.php");
		    	    	 List<NameValuePair> params = new ArrayList<NameValuePair>();
		    	 			params.add(new BasicNameValuePair("userId", userId));
		    	 			params.add(new BasicNameValuePair("hash", md5));
		    	 			params.add(new BasicNameValuePair("promoCode", promoCode));
		    			   
		    	 			Message msg = new Message(); 
		    	 			Bundle bundle = new Bundle(); 
		    			   
		    	 			String responseString = "";
		    			   
		    	 			try { 
		    	 				httpPost.setEntity(new UrlEncodedFormEntity(params)); 
		    	 				HttpResponse response = httpClient.execute(httpPost); 
		    				   
		    	 				// Only a 200 reply is read. Any other status or an I/O error
		    	 				// leaves responseString empty, which splits into one empty field
		    	 				// that Integer.parseInt rejects, so the handler shows the
		    	 				// communication-error toast.
		    	 				if (response.getStatusLine().getStatusCode() == 200){ 
		    	 					responseString = EntityUtils.toString(response.getEntity()); 
		    	 				}else{
		    	 					response.getEntity().getContent().close(); 
		    	 				} 
		    	 			}catch(final UnsupportedEncodingException e){} 
		    	 			catch (final IOException e){} 
		    			   
		    	 			bundle.putString("response", responseString); 
		    	 			msg.setData(bundle); 
		    	 			serverResponseHandler.sendMessage(msg); 
		    			} 
		    		}).start();
		}
	}
	
	public void cancel(View view){
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while a request runs, because only the handler re-enables the buttons
		// and clears the flag.
		if (!requesting) {
			finish();
		}
	}
	
	private static class ServerResponseHandler extends Handler {
		  // holds the activity weakly so a pending response doesn't keep it alive
			
			private final WeakReference<EnterPromoCodeActivity> refActivity;

		  public ServerResponseHandler(EnterPromoCodeActivity activity) {
		    refActivity = new WeakReference<EnterPromoCodeActivity>(activity);
		  }

		  @Override
		  public void handleMessage(final Message msg) {
		    // the response is ignored if the activity is already gone
		    final EnterPromoCodeActivity activity = refActivity.get();
		    if (activity != null) {
		    	String res = msg.getData().getString("response");
		    	// Fields are split on "##": the status, then on success the coins, the remove-ads
		    	// flag and the signature, e.g. "0##50##1##<hash>".
		    	String[] answerArray = res.split("##");
		    	String answerStatus = answerArray[0];
		    	try{
		    		// A numeric status not listed below shows no message and only re-enables the
		    		// buttons.
		    		switch(Integer.parseInt(answerStatus)){
		    		case STATUS_OK:
			    		String answerCoins = answerArray[1];
				    	String answerRemoveAds = answerArray[2];
				    	String answerHash = answerArray[3];
				    	// The reply is accepted only if its signature equals MD5 of
				    	// status|code|coins|user|secret computed here, so a changed coin count
				    	// fails the check.
				    	String innerHash = Tools.generateMD5(answerStatus + "|" + promoCode + "|" + answerCoins + "|" + userId + "|" + INNER_TOKEN);
				    	if (innerHash.equals(answerHash)){
				    		Intent resultIntent = new Intent();
				    		resultIntent.putExtra("coinsAmount", Integer.parseInt(answerCoins));
				    		// The removeAds extra is added only when the flag is exactly "1", so
				    		// callers test whether the extra is present.
				    		if (answerRemoveAds.equals("1")){
				    			resultIntent.putExtra("removeAds", answerRemoveAds);
				    		}
				    		activity.setResult(RESULT_OK, resultIntent);
				    		activity.finish();
				    	}else{
				    		Toast.makeText(activity, R.string.can_not_communicate_with_server, Toast.LENGTH_LONG).show();
				    	}
			    		break;
		    		case STATUS_PROMO_CODE_IS_FULLY_USED:
		    			Toast.makeText(activity, R.string.STATUS_PROMO_CODE_IS_FULLY_USED, Toast.LENGTH_LONG).show();
			    		break;
		    		case STATUS_PROMO_CODE_WAS_USED_BY_USER:
		    			Toast.makeText(activity, R.string.STATUS_PROMO_CODE_WAS_USED_BY_USER, Toast.LENGTH_LONG).show();
			    		break;
		    		case STATUS_PROMO_CODE_DOESNT_EXIST:
		    			Toast.makeText(activity, R.string.STATUS_PROMO_CODE_DOESNT_EXIST, Toast.LENGTH_LONG).show();
			    		break;
		    		}   	
		    	}catch(NumberFormatException ex){
		    		Toast.makeText(activity, R.string.can_not_communicate_with_server, Toast.LENGTH_LONG).show();
		    	}
		    	// Runs after every outcome, including after finish on success, so the screen is
		    	// usable again after any error.
		    	Button btnEnterCode = (Button) activity.findViewById(R.id.buttonEnterCode);
		    	btnEnterCode.setEnabled(true);
		    	Button btnCancel = (Button) activity.findViewById(R.id.buttonCancel);
				btnCancel.setEnabled(true);
				activity.requesting = false;
		    }
		  }
	}
	
}
