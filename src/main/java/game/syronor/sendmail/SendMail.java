/*
 * Shows an inquiry dialog with three choices: compose a support email, open an FAQ page, or
 * cancel. otoiawase moves to the UI thread and calls dialog, which builds an AlertDialog from
 * string resources looked up by name and restyles its buttons with a custom touch highlight. The
 * positive button calls send, which puts package, app ID, version, device and OS details into the
 * mail body. The neutral button calls launchBrowser with a URL taken from a resource.
 */
package game.syronor.sendmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class SendMail {
	
	/**
	 * 問い合わせ処理
	 */
	public static void otoiawase(final Context context, final String appid, final String shinsa){
		// The cast requires context to be an Activity, and the dialog is built on the UI thread
		// because an AlertDialog must be created and shown there.
		Activity activity = (Activity)context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog(context, appid, shinsa);
			}
		});
	}
	
	/**
	 * 問い合わせダイアログ 表示
	 */
	public static void dialog(final Context context, final String appid, final String shinsa){		
		// The message and button labels come from getString, so each sm_ key must exist as a
		// string resource in the app package.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setMessage(getString(context, "sm_dialog_body"));
		builder.setPositiveButton(getString(context, "sm_button_inquiry"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				send(context, appid, shinsa);
			}
		});
		builder.setNeutralButton(getString(context, "sm_button_faq"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				launchBrowser(context);
			}
		});
		builder.setNegativeButton(getString(context, "sm_button_cancel"), new DialogInterface.OnClickListener() {
			// The empty listener still lets the button close the dialog, since an AlertDialog
			// dismisses itself on any button click.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		if(context instanceof Activity) {
			final Runnable dlg = new Runnable() {
				@Override
				public void run() {
					if(context instanceof Activity) {
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Buttons exist only after show(), so getButton is called after
								// it; before that it would return null.
								AlertDialog dialog = builder.create();
								dialog.show();
								
								// 全てのボタンを処理
								for (final int buttonId : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
									final Button button = dialog.getButton(buttonId);
									// Skips any button that the builder did not set.
									if (button == null) continue;
									
									// Padding is given in dp and converted to pixels: at density
									// 2.0, 12 becomes 24 px horizontally and 8 becomes 16 px
									// vertically.
									int horizontalPadding = (int)(12 * context.getResources().getDisplayMetrics().density);
									int verticalPadding = (int)(8 * context.getResources().getDisplayMetrics().density);
									button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
									
									final int defaultTextColor = Color.parseColor("#007AFF");
									final int highlightColor = Color.parseColor("#58535E");
									final float radius = 8 * context.getResources().getDisplayMetrics().density;
									
									// 通常背景（透明）
									final GradientDrawable defaultBackground = new GradientDrawable();
									defaultBackground.setColor(Color.TRANSPARENT);
									defaultBackground.setCornerRadius(radius);
									
									// ハイライト背景
									final GradientDrawable highlightBackground = new GradientDrawable();
									highlightBackground.setColor(highlightColor);
									highlightBackground.setCornerRadius(radius);
									
									// 背景とテキスト色設定
									button.setBackground(defaultBackground);
									button.setTextColor(defaultTextColor);
									
									// Because onTouch returns true, the button's own press
									// handling never runs, and a click reaches the dialog listener
									// only through performClick on release.
									button.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													button.setBackground(highlightBackground);
													button.setTextColor(Color.WHITE);
													break;
		
												case MotionEvent.ACTION_MOVE:
													// Dragging outside the button's bounds drops the
													// highlight and dragging back restores it, so the
													// look follows the finger.
													if (event.getX() < 0 || event.getX() > v.getWidth() ||
															event.getY() < 0 || event.getY() > v.getHeight()) {
														button.setBackground(defaultBackground);
														button.setTextColor(defaultTextColor);
													} else {
														button.setBackground(highlightBackground);
														button.setTextColor(Color.WHITE);
													}
													break;
		
												case MotionEvent.ACTION_UP:
													// A release inside the bounds resets the look and
													// fires the click; a release outside only resets it,
													// so the touch acts as a cancel.
													if (event.getX() >= 0 && event.getX() <= v.getWidth() &&
															event.getY() >= 0 && event.getY() <= v.getHeight()) {
														button.setBackground(defaultBackground);
														button.setTextColor(defaultTextColor);
														button.performClick();
													} else {
														button.setBackground(defaultBackground);
														button.setTextColor(defaultTextColor);
													}
													break;
		
												case MotionEvent.ACTION_CANCEL:
													button.setBackground(defaultBackground);
													button.setTextColor(defaultTextColor);
													break;
											}
											return true;
										}
									});
								}
							}
						});
					}
					else {
						builder.create().show();
					}
				}
			};
			
			((Activity)context).runOnUiThread(dlg);
		}
		else {
			// Without an Activity the dialog is created and shown on the calling thread, with none
			// of the button styling.
			builder.create().show();
		}
	}
	
	private static String getString(Context context, String key) {
		// getIdentifier returns 0 when no resource has this name, and context.getString then
		// throws Resources.NotFoundException.
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return context.getString(id);
	}

	private final static void launchBrowser(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(context, "sm_faq_url")));
		// NO_HISTORY keeps the browser activity out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}
	
	private final static void send(Context context, final String appid, final String shinsa){
		StringBuffer sb = new StringBuffer();
		// Any exception while collecting the details is appended to the body as text, so the mail
		// is still composed.
		try{
			String text = getString(context, "sm_mail_body");
			sb.append(text);
			sb.append("Package:" + context.getPackageName() + "\n");
			sb.append("AppID:" + appid + "\n");
			String version = "";
						PackageManager packageManager = context.getPackageManager();
						try {
							PackageInfo info = packageManager.getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES );
							// If the package lookup fails, version stays empty and the body line
							// reads "Version:".
							version = info.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
			sb.append("Version:" + version + "\n");
			sb.append("Device:" + Build.MODEL + "\n");
			sb.append("OS:" + Build.VERSION.RELEASE + "\n");
			sb.append("\n");
			
		}catch (Exception e){
			sb.append(e.toString());
		}

    	// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
    	// recipient comes from EXTRA_EMAIL.
    	Intent intent = new Intent(Intent.ACTION_SENDTO);
    	intent.setData(Uri.parse("mailto:"));
        String title = getApplicationName( context );


        // For a device model ModelX and an app label Game, the subject is "(ModelX)Game"; an empty
        // label leaves just "(ModelX)".
        String subject = "(" + Build.MODEL + ")" + title;
        String mailAddress = "inquiry@mail.example";
    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailAddress});
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	
    	intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
    	// NEW_TASK lets startActivity work even when context is not an Activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);

	}

	/**
	 * アプリケーション名取得
	 */
	public static final String getApplicationName(final Context context) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			return packageManager.getApplicationLabel(applicationInfo).toString();
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns an empty string when the package cannot be found, after printing the stack
		// trace.
		return "";
	}
}
