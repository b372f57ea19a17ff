/*
 * Wraps three kinds of dialog, each built by the constructor that matches its arguments. The
 * context-only form prepares a non-cancelable progress dialog. The title and message forms build
 * an AlertDialog. The title and url form builds a dialog holding a WebView, with its own title,
 * close button and progress bar. Only the chosen dialog exists, so show, showWebDialog and
 * showProgressDialog each need their matching constructor.
 */
package com.telvinia.TelviNia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvinia.TelviNia.R;

public class Alert {

	  private AlertDialog alertDialog;
	  private Context context;
	  private String title;
	  private String message;
	  private String okbutton;
	  private String nobutton;
	  /**
	   * listener drives the OK/cancel form; oklistener and nolistener drive the BListener forms,
	   * and each supplies its own button label.
	   */
	  private OkListener listener;
	  private BListener oklistener;
	  private BListener nolistener;
	  /**
	   * This is optional; finishActivity does nothing until setActivity provides an activity.
	   */
	  private Activity activity;
	  private String url;
	  private Dialog webViewDialog;
	  private WebView webView;
	  private ProgressDialog progressDialog;

	
	 public Alert(Context _context) {
		 this.context = _context;
		 setupProgressDialog();
	 }
	  
	  public Alert(Context _context, String _title, String _message, String _okbutton) {
		  this.context = _context;
		  this.title = _title;
		  this.message = _message;
		  this.okbutton = _okbutton;
		  setupTheDialog();
	  }
	  
	  public Alert(Context _context, String _title, String _message, OkListener _listener) {
		  this.context = _context;
		  this.title = _title;
		  this.message = _message;
		  this.listener = _listener;
		  setupTheDialog();
	  }
	  
	  public Alert(Context _context, String _title, String _message, BListener _listener) {
		  this.context = _context;
		  this.title = _title;
		  this.message = _message;
		  this.oklistener = _listener;
		  setupTheDialog();
		  }
	  
	  public Alert(Context _context, String _title, String _message, BListener _listener, BListener _nolistener) {
		  this.context = _context;
		  this.title = _title;
		  this.message = _message;
		  this.oklistener = _listener;
		  this.nolistener = _nolistener;
		  setupTheDialog();
		  }
	  
	  public Alert(Context _context, String _title, String _url) {
		  this.context = _context;
		  this.url = _url;
		  this.title = _title;
		  setupTheWebDialog();
	  }
	  
	  public void setWebDialogHeight(){
		  // Copying the current params into RelativeLayout params expects the WebView's parent to
		  // be a RelativeLayout. The height becomes 300 dp and the top margin 40 dp, both
		  // converted to pixels.
		  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webView.getLayoutParams());
		  params.height = (int) Utility.convertDpToPixel(300, context);
		  params.topMargin = (int) Utility.convertDpToPixel(40, context);
		  webView.setLayoutParams(params);
	  }
	  
	  private class MyBrowser extends WebViewClient {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	  Log.d(Alert.class.getSimpleName(), "Browser redirect to: " + url);
              view.loadUrl(url);
              return true;
          }
      }
	  
	  private void setupProgressDialog(){
		  progressDialog = new ProgressDialog(context);
		  progressDialog.setMessage(context.getString(R.string.loading_data));
		  // Back presses can't hide this dialog; dismissProgressDialog closes it.
		  progressDialog.setCancelable(false);
	  }
	  
	  private void setupTheWebDialog(){
		    	
		    		webViewDialog = new Dialog(context);
			    	webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    	webViewDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			    	webViewDialog.setContentView(R.layout.webviewdialog);
			    	webViewDialog.setCancelable(true);
			    	webView = (WebView ) webViewDialog.findViewById(R.id.wb_webview);
			    	TextView textView = (TextView) webViewDialog.findViewById(R.id.tv_title);
			    	textView.setText(title);
			    	ImageView close_dialog = (ImageView) webViewDialog.findViewById(R.id.dialog_close);
			    	// Both the close icon and a cancel, such as a back press, dismiss the dialog
			    	// and finish the linked activity if there is one.
			    	close_dialog.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			webViewDialog.dismiss();
			    			finishActivity();
			    		}
			    	});
			    	
			    	webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
			    			webViewDialog.dismiss();
			    			finishActivity();
						}
					});
			    	
			    	
			    	final ProgressBar Pbar;
			    	Pbar = (ProgressBar) webViewDialog.findViewById(R.id.pB1);
		    		webView.setScrollbarFadingEnabled(false);
		    		webView.setHorizontalScrollBarEnabled(false);
		    		webView.getSettings().setJavaScriptEnabled(true); 
		    		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		    		// JavaScript is enabled, the user agent is replaced with a fixed string, and
		    		// the cache is cleared before the page loads.
		    		webView.getSettings().setUserAgentString("AndroidWebView");
		    		webView.clearCache(true);
		    		webView.loadUrl(url);
			    	webView.setWebViewClient(new MyBrowser());
			    	webView.setWebChromeClient(new WebChromeClient() {           
			    	      public void onProgressChanged(WebView view, int progress) {           
			    	          // The bar reappears when a new load reports less than 100 and hides
			    	          // at 100. For example, a report of 40 shows it at 40, and a report
			    	          // of 100 hides it.
			    	          if(progress < 100 && Pbar.getVisibility() == ProgressBar.GONE){               
			    	          Pbar.setVisibility(ProgressBar.VISIBLE);           
			    	      }               
			    		      Pbar.setProgress(progress);
			    		      if(progress == 100) {                   
			    		      Pbar.setVisibility(ProgressBar.GONE);           
			    	     }
			    	}}); 
	  }
	  
	  public void show(){
		  alertDialog.show();
	  }
	  
	  public void showWebDialog(){
		  webViewDialog.show();
	  }
	  
	  public void showProgressDialog(){
		  progressDialog.show();
	  }
	  
	  public void dismissProgressDialog(){
		  progressDialog.dismiss();
	  }
	  
	  private void setupTheDialog(){
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		  alertDialogBuilder.setTitle(title);
		  // The later setCancelable(true) overrides this, so the dialog can be cancelled.
		  alertDialogBuilder.setCancelable(false);
		  		alertDialogBuilder
		  			.setMessage(message)
		  			.setCancelable(true);
		  			
		  		// The branch order decides the buttons. With no listener, one okbutton just
		  		// cancels. oklistener with nolistener gives two BListener buttons, and oklistener
		  		// alone gives one. Otherwise listener supplies OK plus a cancel button when
		  		// getCancel is non-null. For example, new Alert(ctx, t, m, yes, no) with two
		  		// BListeners takes the second branch.
		  		if(listener == null && oklistener == null){
		  			alertDialogBuilder.setPositiveButton(okbutton,new DialogInterface.OnClickListener() {
		  			public void onClick(DialogInterface dialog,int id) {
		  				dialog.cancel();
		  			}
		  		  });
		  		} else if(oklistener != null && nolistener != null) {
		  			alertDialogBuilder.setPositiveButton(oklistener.getB(),new DialogInterface.OnClickListener() {
				  			public void onClick(DialogInterface dialog,int id) {
				  				oklistener.bClicked();
				  			}
				  		  });
		  			alertDialogBuilder.setNegativeButton(nolistener.getB(), new DialogInterface.OnClickListener() {
		  				
		  				@Override
		  				public void onClick(DialogInterface dialog, int id) {
		  					nolistener.bClicked();
		  				}
		  			});
				 
		  		}  else if(oklistener != null && nolistener == null) {
		  			alertDialogBuilder.setPositiveButton(oklistener.getB(),new DialogInterface.OnClickListener() {
				  			public void onClick(DialogInterface dialog,int id) {
				  				oklistener.bClicked();
				  			}
				  		  });
				 
		  		} else {
			  		alertDialogBuilder.setPositiveButton(listener.getOK(),new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog,int id) {
			  				listener.yesClicked();
			  			}
			  		});
			  		if(listener.getCancel() != null){
				  		alertDialogBuilder.setNegativeButton(listener.getCancel(), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			  		}
		  		}
		 
			  alertDialog = alertDialogBuilder.create();
			  
	  }
	  
	  public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void finishActivity() {
		if(activity != null) {
			activity.finish();
		}
	}

	/**
	 * getB supplies a button label, and bClicked runs when that button is pressed.
	 */
	public interface BListener {
		  public String getB();
		  public void bClicked();
	  }
	  
	  /**
	   * getOK labels the positive button; getCancel labels a negative button that only cancels,
	   * and null leaves it out.
	   */
	  public interface OkListener {
		  public String getOK();
		  public String getCancel();
		  public void yesClicked();
	  }
	  
	  /**
	   * Replaces the web dialog's page with the given HTML; it needs the url constructor so that
	   * webViewDialog exists.
	   */
	  public void setWebContent(String value){
		  WebView webView = (WebView ) webViewDialog.findViewById(R.id.wb_webview);
		  webView.loadData(value, "text/html; charset=utf-8", "UTF-8");
	  }
	  @SuppressLint("NewApi")
	  public void setWebContentWithFont(String value){
		  WebView webView = (WebView ) webViewDialog.findViewById(R.id.wb_webview);
		  // The value passes through Utility.getHtmlDataWithoutFont before loading; otherwise this
		  // works like setWebContent.
		  String html = Utility.getHtmlDataWithoutFont(value);
		  webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
	  }
	  
	 
}
