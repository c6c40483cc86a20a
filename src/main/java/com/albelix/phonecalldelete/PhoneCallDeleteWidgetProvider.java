/*
 * Shows a home-screen widget with the call-log entry count, and the missed-call count when
 * enabled, and on tap either opens the dialer or copies the log to calendar or file, adds it to
 * running totals and clears it. A tap fires a PendingIntent at MyService. Its onStart relays
 * ACTION_NOTIFY_CLICK back to this provider, whose onReceive picks the action from the
 * list_IconClickAction preference. onUpdate starts the service and registers one call-log observer
 * that redraws the counts through SetPhoneCallCount. MyService keeps the incoming, outgoing and
 * missed totals in its own private preferences file.
 */
package com.albelix.phonecalldelete;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class PhoneCallDeleteWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Set by onUpdate and read by MyContentObserver, which is an inner class, so the observer uses
	 * the context of the provider instance that created it.
	 */
	private Context myContext;
	/**
	 * Static so that a later provider instance can unregister the observer that an earlier
	 * instance registered.
	 */
	private static ContentObserver callLogOb;
	/**
	 * The click goes to MyService, which answers with ACTION_NOTIFY_CLICK to this provider;
	 * ACTION_MY_SETTING_CHANGE only triggers a redraw in onReceive.
	 */
	private static final String ACTION_MY_CLICK = "com.albelix.phonecalldelete.ACTION_MY_CLICK";
	private static final String ACTION_MY_SETTING_CHANGE = "com.albelix.phonecalldelete.ACTION_MY_SETTING_CHANGE";
	private static final String ACTION_NOTIFY_CLICK = "com.albelix.phonecalldelete.ACTION_NOTIFY_CLICK";

	/**
	 * Before any copying, pushes an alternate image (pcall6g or pcallg, chosen by
	 * checkbox_ShowMissedCall) so the widget changes while the work runs. Copy failures set copied
	 * to false, and then the log is neither totalled nor cleared.
	 */
	void ProcessPhoneCall( Context context )
	{
		int mCnt;
		boolean copied = true;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		ComponentName thisWidget = new ComponentName(context, PhoneCallDeleteWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.layout_sample);
		if (settings.getBoolean("checkbox_ShowMissedCall", false)) {
			remoteViews.setImageViewResource(R.id.imageView1, R.drawable.pcall6g);
		}else {
			remoteViews.setImageViewResource(R.id.imageView1, R.drawable.pcallg);
		}
		manager.updateAppWidget(thisWidget, remoteViews);

		// Read before anything is deleted, so the notification below depends on whether the log
		// had entries when the tap came.
		mCnt = MyCallLog.getLogCount(context);
		
        // An enabled calendar copy with no calendar present keeps the log intact by clearing
        // copied.
        if( settings.getBoolean("checkbox_Calendar",false)) {
        	if( MyCalendar.IsCalendarExist(context))
        	{
        		MyCalendar.SaveLogToCalendar(context);
        	}
        	else
        		copied = false;
        }
		Log.v("pcdel", "checkbox_File");
        if( settings.getBoolean("checkbox_File",false)) {
        	MyFileLog.updateExternalStorageState();
    		if( MyFileLog.mExternalStorageAvailable && MyFileLog.mExternalStorageWriteable )
    		{
                // "0" picks text, "1" picks CSV, and any other value, including the missing-key
                // default "", falls back to text.
                String prefix = settings.getString("file_type","");
                if( prefix.equals("0") ) {
                	MyFileLog.SaveLogToTxt(context);      
            		Log.v("pcdel", "f0");
                }
                else if( prefix.equals("1") ) {
                	MyFileLog.SaveLogToCSV(context);   
            		Log.v("pcdel", "f1");
                } else {
                	MyFileLog.SaveLogToTxt(context);
            		Log.v("pcdel", "f2");
                }
    		}
    		else
    		{
    	        Toast.makeText(context,	"External storage is not available now.", Toast.LENGTH_LONG).show();
    	        copied = false;
    		}
        }


		// The log is totalled and cleared only once each enabled copy above is written.
		SystemClock.sleep( 800 );
		if( copied ) {
			MyCallLog.saveCallLog(context);
			MyCallLog.delCallLog(context);
		}
		// With an empty log (mCnt 0) no notification is posted, though the counts are still
		// redrawn.
		if( mCnt != 0 )
			MyCallLog.setNotiType( context, R.drawable.pcall, "View your phone call history");
		SetPhoneCallCount(context);

	}
	/**
	 * Builds a fresh RemoteViews each call. The image and the two text views are chosen by
	 * checkbox_ShowMissedCall.
	 */
	void SetPhoneCallCount( Context context )
	{
		int mCnt;
		ComponentName thisWidget = new ComponentName(context, PhoneCallDeleteWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.layout_sample);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		Log.v("pcdel","SetPhoneCallCount");
		if( settings.getBoolean("checkbox_ShowMissedCall",true)) {
			
			remoteViews.setImageViewResource(R.id.imageView1, R.drawable.pcall6);
			
			mCnt = MyCallLog.getLogCount(context);
			String s=null;
			// Pads the total to three characters: 7 gives " 07", 250 gives "250", and 1500 gives "
			// 1K".
			if (mCnt < 100) {
				s = String.format(" %02d", mCnt);
			} else if (mCnt < 1000) {
				s = String.format("%3d", mCnt);
			} else {
				s = " 1K";
			}
			remoteViews.setTextViewText(R.id.textView1, s);
			
			mCnt = MyCallLog.getMissedLogCount(context);
		 
			// Pads the missed count to two characters: 3 gives "3 ", 42 gives "42", and 150 gives
			// "1H".
			if (mCnt < 10) {
			    s = String.format("%d ", mCnt );
			} else if (mCnt < 100) {
			    s = String.format("%2d", mCnt);
			} else {
				s = "1H";
			}
			remoteViews.setTextViewText(R.id.textView2, s);
			manager.updateAppWidget(thisWidget, remoteViews);
				
		}
		else
		{
			remoteViews.setImageViewResource(R.id.imageView1, R.drawable.pcall);
			
			mCnt = MyCallLog.getLogCount( context );
			String s=null;
			if ( mCnt < 100 ) {
				s = String.format(" %02d", mCnt);
			} else if (mCnt < 1000) {
				s = String.format("%3d", mCnt);
			} else {
				s = " 1K";
			}
			remoteViews.setTextViewText(R.id.textView1, s);
			// Without missed-call display the second text is blanked so an old missed count does
			// not remain.
			remoteViews.setTextViewText(R.id.textView2, "");
			manager.updateAppWidget(thisWidget, remoteViews);
		}

		// Request code 0 and no flags, so every call asks for the same PendingIntent for MyService
		// with ACTION_MY_CLICK.
		Intent clickIntent = new Intent(context, MyService.class);
		clickIntent.setAction(ACTION_MY_CLICK);
		PendingIntent pendingIntent = PendingIntent
				.getService(context, 0, clickIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		// updateAppWidget replaces the whole layout, so the click handler has to be in this last
		// push of the views.
		manager.updateAppWidget(thisWidget, remoteViews);
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// Stored for the observer created just below.
		myContext = context;
	    Intent serviceIntent = new Intent( context, MyService.class);
	    context.startService(serviceIntent);
	    	
        // One observer at a time watches the call log.
        if( callLogOb != null )
        	context.getContentResolver().unregisterContentObserver(callLogOb);
        // The observer is tied to this provider instance and its myContext.
        callLogOb= new MyContentObserver(); 	           
        context.getContentResolver().registerContentObserver( 
        		Uri.parse("content://call_log/calls"),false,callLogOb); 
		        
		// Set text to the label of the Widget.
		SetPhoneCallCount( context );

		
	}
	@Override
	public void onEnabled(Context context) {
		


	}

	@Override
	public void onDisabled(Context context) {
		
	}

	/**
	 * Static nested class so the platform can create it as a service without an outer provider
	 * instance.
	 */
	public static class MyService extends Service {
		private NotificationManager myNotiManager;
	    static int i = 0; 
		/**
		 * SETTING names the private preferences file; the three VAR keys hold the running totals
		 * added up by saveCallLog.
		 */
		public String  SETTING = "COM_ALBELIX_PCALLDEL";
		public String VAR_INCOMING = "COM_ALBELIX_PCALLDEL_INCOMING";
		public String VAR_OUTGOING = "COM_ALBELIX_PCALLDEL_OUTGOING";
		public String VAR_MISSING  = "COM_ALBELIX_PCALLDEL_MISSING";
	    
		
		/**
		 * commit writes synchronously, so a GetVar right after sees the new value.
		 */
		public void SetVar( String key, int val )
		{
			SharedPreferences settings = getSharedPreferences(SETTING, MODE_PRIVATE);
			settings.edit().putInt(key, val).commit();
		}
		/**
		 * An absent key reads as 0, so the totals start from zero.
		 */
		public int GetVar( String key )
		{
			SharedPreferences settings = getSharedPreferences(SETTING, MODE_PRIVATE);
			return settings.getInt(key, 0);
		}
		
		/**
		 * A null selection and null arguments delete every row of the call log.
		 */
		public void delCallLog() {
			ContentResolver resolver = getContentResolver();
			resolver.delete(Uri.parse("content://call_log/calls"), null, null);
		}

		/**
		 * Reads the three stored totals and puts them as query parameters a1, a2 and a3 on a VIEW
		 * intent. Notification id 0 replaces any earlier one, and FLAG_AUTO_CANCEL removes it when
		 * tapped. myNotiManager comes from onCreate.
		 */
		private void setNotiType(int iconId, String message) {
			int incoming,outgoing,missed;
			incoming = GetVar( VAR_INCOMING);
			outgoing = GetVar( VAR_OUTGOING);
			missed = GetVar( VAR_MISSING);
			String url = "http://calllog.example/callLog.asp?a1="+incoming+"&a2="+outgoing+"&a3="+missed;
		    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,appIntent, 0);
		    Notification myNoti = new Notification();
		    myNoti.icon = iconId;
		    myNoti.tickerText = message;
            myNoti.defaults = Notification.DEFAULT_SOUND;
		    myNoti.setLatestEventInfo(this,	"PHONE CALL LOG", message, contentIntent);
		    myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
		    myNotiManager.notify(0, myNoti);
		}
		
		/**
		 * Only the row count is used; the projection and sort order do not change it.
		 */
		public int logCallLog() {
			Cursor c = null;
			String[] columns = new String[] { CallLog.Calls._ID,
					CallLog.Calls.NUMBER, CallLog.Calls.DATE,
					CallLog.Calls.DURATION, CallLog.Calls.TYPE, };
			
			c = getContentResolver().query(Uri.parse("content://call_log/calls"),
					columns, null, null, "Calls._ID DESC");

			int mCnt ;
		    mCnt = c.getCount();		    
		    c.close();
			return mCnt;
		}
		/**
		 * Runs one query per call type and adds each row count to the stored total, e.g. a stored
		 * incoming 5 plus 3 incoming rows gives 8. Calling it twice before the log is cleared adds
		 * the same rows twice.
		 */
		public void saveCallLog() {
			Cursor c1 = null;
			Cursor c2 = null;
			Cursor c3 = null;
			String[] columns = new String[] { CallLog.Calls._ID,
					CallLog.Calls.NUMBER, CallLog.Calls.DATE,
					CallLog.Calls.DURATION, CallLog.Calls.TYPE, };
			
			c1 = getContentResolver().query(Uri.parse("content://call_log/calls"),
					columns,  "Calls.TYPE=?",new String[]{ String.valueOf(CallLog.Calls.INCOMING_TYPE)},
					"Calls._ID DESC");
			c2 = getContentResolver().query(Uri.parse("content://call_log/calls"),
					columns,  "Calls.TYPE=?",new String[]{ String.valueOf(CallLog.Calls.OUTGOING_TYPE)},
					"Calls._ID DESC");
			c3 = getContentResolver().query(Uri.parse("content://call_log/calls"),
					columns,  "Calls.TYPE=?",new String[]{ String.valueOf(CallLog.Calls.MISSED_TYPE) },
					"Calls._ID DESC");

			int incoming,outgoing,missed;
			incoming = GetVar( VAR_INCOMING);
			outgoing = GetVar( VAR_OUTGOING);
			missed = GetVar( VAR_MISSING);
			incoming = incoming + c1.getCount();
			outgoing = outgoing + c2.getCount();
			missed = missed + c3.getCount();
			c1.close();
			c2.close();
			c3.close();
			SetVar(VAR_INCOMING,incoming);
			SetVar(VAR_OUTGOING,outgoing);
			SetVar(VAR_MISSING,missed);

		}
		/**
		 * Returning null makes the service start-only; nothing can bind to it.
		 */
		public IBinder onBind(Intent intent) {
			return null; // ignore this method
		}

		@Override
		public void onCreate() {
			myNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		/**
		 * A click action is relayed to the provider. Any other intent, including the action-less
		 * one from onUpdate, refreshes the count text.
		 */
		@Override
		public void onStart(Intent intent, int startId) 
		{
			String ss=null;
			ComponentName thisWidget = new ComponentName(this, PhoneCallDeleteWidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.layout_sample);
			
			if( ACTION_MY_CLICK.equals(intent.getAction()) ) {
				Log.v("pcdel","ACTION_NOTIFY_CLICK0");
			    // setClass makes the broadcast explicit, so it reaches this provider's onReceive.
			    Intent intent1 = new Intent(ACTION_NOTIFY_CLICK);  
			    intent1.setClass(this, PhoneCallDeleteWidgetProvider.class);
			    sendBroadcast(intent1);	
			}	
			else
			{
				int mCnt = logCallLog();
			    if (mCnt < 100) {
					ss = String.format(" %02d", mCnt);
				} else if (mCnt < 1000) {
					ss = String.format("%3d", mCnt);
				} else {
					ss = " 1K";
				}
				remoteViews.setTextViewText(R.id.textView1, ss);
			}
			
			// The click intent is reattached here; the partial update keeps what the provider set.
			Intent clickIntent = new Intent(this, MyService.class);
			clickIntent.setAction(ACTION_MY_CLICK);
			PendingIntent pendingIntent = PendingIntent
					.getService(this, 0, clickIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
			// Applies to every instance of this widget; a partial update leaves the views not set
			// here as they were.
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);			
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass turns the standard widget broadcasts into onUpdate, onEnabled and
		// onDisabled calls; the custom actions are handled below.
		super.onReceive(context, intent);
	      String action = intent.getAction();  
	      if( action!=null )
	      {
	         Log.v("pcdel",action);  
	      }
	      if(action.equals(ACTION_MY_SETTING_CHANGE)){  
	    	  SetPhoneCallCount(context);
	      }else if( action.equals(ACTION_NOTIFY_CLICK)){  
	    	  //開啟撥打Intent 
	    	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	           String strIconClickAction = settings.getString("list_IconClickAction","");
	           // "1" runs the copy-and-clear path. Any other value, including the default "",
	           // opens the dialer with an empty "tel:" number.
	           if( strIconClickAction.equals("1") )
	           {
		    	  ProcessPhoneCall( context );
	           }
	           else
	           {
		    	  Intent mIntent = new Intent();
		          mIntent.setAction(Intent.ACTION_DIAL);
		          mIntent.setData(Uri.parse("tel:"));
		          // Required because the activity is started from a receiver context rather than
		          // from an activity.
		          mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		          context.startActivity(mIntent);
	           }
	           Log.v("pcdel","ACTION_NOTIFY_CLICK");
	      }  
	 }
	/**
	 * No Handler is passed to the superclass.
	 */
	private class MyContentObserver extends ContentObserver 
	{ 
		public MyContentObserver() {  
			super(null);  
		} 

		/**
		 * Every change to the call log redraws the widget, including the deletions made by
		 * ProcessPhoneCall.
		 */
		public void onChange(boolean selfChange) { 
			super.onChange(selfChange); 
			Log.v("pcdel","call log change");
			
			 SetPhoneCallCount(myContext);
		} 
	}
}
