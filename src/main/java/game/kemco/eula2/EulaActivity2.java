/*
 * Shows a privacy-policy HTML string passed in the intent, with a close button and the back key
 * both returning to the activity that opened it. Callers use showPrivacyPolicy, which records the
 * caller's class both statically and in the intent. close then relaunches that class and finishes
 * this screen. The layout and view ids are looked up by name at runtime.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 文字列表示のアクティビティ
 */
public class EulaActivity2 extends Activity {
	private static final String KEY = "SYRONOR_EULA";
	private static final String VER = "EULA_VER";
	private static final String EULA = "EULA_STRING";

	private static final String TAG = "EulaActivity2";

	/**
	 * Set by showPrivacyPolicy and used by close() to return to the caller. It is static, so the
	 * latest caller wins; after the process is restored it is null, and the caller's name that the
	 * intent carries is used.
	 */
	public static Class<? extends Activity> bootActClass;

	/**
	 * Uses the saved language and that language's stored policy page.
	 */
	public static void showPrivacyPolicy(Activity act) {
		String language = consentSaveData.GetLanguageData(act);
		String dstr = consentSaveData.GetPPPage(act,language);
		showPrivacyPolicy(act, dstr, language);
	}

	public static void showPrivacyPolicy(Activity act,String str,String lang) {
		Intent intent = new Intent(act, EulaActivity2.class);
		bootActClass = act.getClass();
		intent.putExtra("SYRONOR_PRIVACY_POLICY_CALLER", bootActClass.getName());
		intent.putExtra("SYRONOR_PRIVACY_POLICY", str);
		intent.putExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE", lang);
		act.startActivity(intent);
	}

	void close(){
		Intent intent = new Intent().setClassName(this, bootActClass != null
				? bootActClass.getName() : getIntent().getStringExtra("SYRONOR_PRIVACY_POLICY_CALLER"));
		// NEW_TASK with CLEAR_TOP brings the caller forward and clears any activities above it in
		// the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}


	/**
	 * 作成時の処理
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//タイトルの非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Intentよりテキストを受け取る
		Intent intent = getIntent();
		String str = intent.getStringExtra("SYRONOR_PRIVACY_POLICY");
		String language = intent.getStringExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE");

		//レイアウトの設定
		int resid = getResources().getIdentifier("eula_activity", "layout", getPackageName());
		setContentView(resid);

		//戻るボタン設定
		int rid = getResources().getIdentifier("eula_bt_close", "id", getPackageName());
		Button button1 = findViewById(rid);

		// Any language code containing "ja" gets a Japanese close label. Otherwise the layout's
		// own text stays.
		if(language.indexOf("ja") != -1) {
			button1.setText("閉じる");
		}

		//戻る動作設定
		button1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				close();
			}
		});

		//文字列表示用webView初期設定
		rid = getResources().getIdentifier("eula_webview", "id", getPackageName());
		WebView webview;
		webview = findViewById(rid);
		//文字列からのロード
		if(str!=null && str!="" ){			
			webview.loadDataWithBaseURL(null, str, "text/html; charset=utf-8", null, null);
		}
		View content = findViewById(android.R.id.content);
		// Pads the content's top by the status bar height and keeps its bottom padding, for
		// example 63 px of status bar giving 63 px of top padding. Returning CONSUMED keeps child
		// views from applying the insets again.
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
			Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
			int statusBarHeight = statusBarInsets.top;
			if (statusBarHeight > 0) {
				v.setPadding(0, statusBarHeight, 0, v.getPaddingBottom());
			}
			else {
				v.setPadding(0, 0, 0, v.getPaddingBottom());
			}
			return WindowInsetsCompat.CONSUMED;
		});
		// Requests an insets pass so the listener runs for the current window state.
		ViewCompat.requestApplyInsets(content);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// BACKキー
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through close so the caller is relaunched rather than the screen just
			// finishing.
			close();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * 復帰時
	 */
	@Override
	protected void onResume(){
		super.onResume();
	}
}
