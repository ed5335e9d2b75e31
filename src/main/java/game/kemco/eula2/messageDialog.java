/*
 * Shows a yes/no confirmation dialog on the UI thread and restyles its buttons after it appears.
 * consentDialogView stores the title and message. It then builds a new AlertDialog, but only when
 * no dialog from this instance is showing. The positive button calls
 * ConsentActivity.showResetConsentForm, and the negative button only closes the dialog. After
 * show() it keeps the two buttons in one row through reflection, then gives each a flat rounded
 * look and a touch listener that draws the pressed state and raises the click itself.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import game.kemco.eula.R;

import java.lang.reflect.Method;

//======================================================
// メッセージダイアログ
//======================================================
public class messageDialog {
    /**
     * Used as the dialog context, for string and display-density lookups, to post work to the UI
     * thread, and as the argument to ConsentActivity when yes is chosen.
     */
    private Activity activity;
    public String title;	// タイトル
    public String message;	// メッセージ
    /**
     * Last dialog built by consentDialogView; null before the first call. Its isShowing check
     * makes a second call while it is up show nothing new.
     */
    public AlertDialog dialog; //　ダイアログ

    //============================================
    // コンストラクタ
    //============================================
    public messageDialog(Activity activity){
        this.activity = activity;
    }

    //============================================
    // 同意取消・再同意ダイアログ表示
    //============================================
    public void consentDialogView(String title,String message) {

        // The fields are overwritten even when a dialog is already showing and nothing new gets
        // built, so they can hold text that is not on screen.
        this.title = title;
        this.message = message;

        // Dialog creation must run on the UI thread. This lets callers on other threads use the
        // method: the work is queued, or runs at once when the caller is already on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ダイアログ表示を行う
                if (dialog ==null || !dialog.isShowing()) {   // ダイアログが表示されていない場合
                    // As with any AlertDialog button, tapping either one also dismisses the
                    // dialog. The listeners below only add what happens besides that.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(activity.getString(R.string.eula2_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Passes the same activity on, so the reset consent
                                            // form opens from the screen that showed this dialog.
                                            ConsentActivity.showResetConsentForm(activity);
                                        }
                                    })
                            .setNegativeButton(activity.getString(R.string.eula2_no),
                                    new DialogInterface.OnClickListener() {
                                        // No action of its own: choosing no only closes the
                                        // dialog.
                                        public void onClick(DialogInterface dialog, int whichButton){
                                        }
                                    });
                    dialog = builder.create();
                    // Must come before the styling below, because the button panel and the buttons
                    // are only reachable once the dialog has been shown.
                    dialog.show();


                    // =============================
                    // ハック
                    // =============================
                    int resId = activity.getResources().getIdentifier("buttonPanel", "id", "android");
                    // The panel is looked up by the framework's own id name. The null check skips
                    // the reflection step when no such view is found.
                    View buttonPanel = dialog.findViewById(resId);
                    if (buttonPanel != null) {
                        // getDeclaredMethod only searches the panel's exact runtime class. If the
                        // method is absent or access is refused, the exception lands in the catch,
                        // and stacking stays as the framework decides.
                        try {
                            // ボタンを縦並びにさせないためのハック
                            Class<?> buttonPanelClass = buttonPanel.getClass();
                            // setAllowStacking メソッドを取得
                            Method setAllowStackingMethod = buttonPanelClass.getDeclaredMethod("setAllowStacking", boolean.class);
                            setAllowStackingMethod.setAccessible(true);
                            // Passing false keeps both buttons in one row even when their labels
                            // are too wide to fit side by side.
                            setAllowStackingMethod.invoke(buttonPanel, false);

                        } catch (Exception e) {
                            // The failure is only logged, so the dialog still appears and the
                            // button styling below still runs.
                            e.printStackTrace();
                        }
                    }

                    // =============================
                    // カスタムボタンへの置き換え
                    // =============================
                    int[] buttonIds = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};

                    // Each pass styles one of the two buttons, in positive-then-negative order.
                    for (int i = 0; i < buttonIds.length; i++) {
                        int buttonId = buttonIds[i];
                        Button button = dialog.getButton(buttonId);

                        // dialog 生成後（show後）でないとnullになる場合があります
                        if (button != null) {

                            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                            // Margins can only be changed when the parent supplied LinearLayout
                            // parameters. Otherwise this step is skipped, but padding, colors and
                            // touch handling still apply.
                            if (layoutParams instanceof LinearLayout.LayoutParams) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                                // Converts dp to px by density and truncates. At density 2.625, 12
                                // dp is 31.5 and becomes 31 px.
                                int marginPx = (int) (12 * activity.getResources().getDisplayMetrics().density);
                                // はいボタンだけ右マージンを取る
                                // Only the positive button gets the gap on its right side. The
                                // negative button keeps its margins as laid out.
                                if (buttonId != DialogInterface.BUTTON_NEGATIVE) {
                                    params.rightMargin = marginPx; // 右マージン 12dp
                                }
                                button.setLayoutParams(params);
                            }
                            // テキストとボタンの間にpadding(余白)を作る
                            int px = (int) (12 * activity.getResources().getDisplayMetrics().density); // 横12dp
                            int py = (int) (8 * activity.getResources().getDisplayMetrics().density);  // 縦8dp
                            // At density 2.0 this gives 24 px left and right and 16 px top and
                            // bottom.
                            button.setPadding(px, py, px, py);

                            // 通常時の文字色
                            final int textColorNormal = Color.parseColor("#333333");
                            // 押下時の背景色
                            final int bgColorPressed = Color.parseColor("#58535E");
                            // 角丸の半径
                            final float cornerRadius = 8 * activity.getResources().getDisplayMetrics().density;
                            // 2. 通常時のボタン背景 (透明)
                            final GradientDrawable defaultShape = new GradientDrawable();
                            defaultShape.setColor(Color.parseColor("#00000000"));
                            // The fill is fully transparent, so in the normal state only the text
                            // shows. It shares the corner radius with the pressed shape, so the
                            // two states differ only in fill.
                            defaultShape.setCornerRadius(cornerRadius);

                            // 3. 押下時のボタン背景
                            final GradientDrawable pressedShape = new GradientDrawable();
                            pressedShape.setColor(bgColorPressed);
                            pressedShape.setCornerRadius(cornerRadius);


                            // 4. 初期状態を適用 (通常時の色を適用)
                            button.setBackground(defaultShape);
                            // The text color is set together with the background because the touch
                            // listener swaps both as a pair. Every state change below keeps the
                            // two in step.
                            button.setTextColor(textColorNormal);

                            // OnTouchListener を設定 (スクロールの妨げにならないように)
                            button.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    // The listener returns true for every event, so the button's
                                    // default touch handling never runs. The click is raised here
                                    // with performClick, which reaches the dialog's handler for
                                    // that button and its dismissal.
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // --- 押された時 ---
                                            // 押下時の背景と文字色に変更
                                            button.setBackground(pressedShape);
                                            button.setTextColor(Color.WHITE);
                                            break;

                                        // The bounds test includes the edges. On a 200 px wide
                                        // button, x = 200 counts as inside and x = 200.5 does not.
                                        case MotionEvent.ACTION_UP:
                                            // --- 指が離された時 ---
                                            if (event.getX() >= 0 && event.getX() <= v.getWidth() &&
                                                    event.getY() >= 0 && event.getY() <= v.getHeight()) {
                                                // 指が離れた場所がボタンの中なら、通常時の背景と文字色に戻してクリック
                                                button.setBackground(defaultShape);
                                                button.setTextColor(textColorNormal);
                                                // Restoring the look first leaves the button in its
                                                // normal state when the dialog closes as a result of
                                                // the click.
                                                button.performClick();
                                            } else {
                                                // 指が離れた場所がボタンの外なら、通常時の背景と文字色に戻す
                                                button.setBackground(defaultShape);
                                                button.setTextColor(textColorNormal);
                                            }
                                            break;
                                        case MotionEvent.ACTION_CANCEL:
                                            // スクロール操作としてキャンセルされた場合など
                                            button.setBackground(defaultShape);
                                            button.setTextColor(textColorNormal);
                                            break;
                                        // The pressed look follows the finger in and out of the
                                        // bounds. Only the position at ACTION_UP decides whether
                                        // the click fires.
                                        case MotionEvent.ACTION_MOVE:
                                            if (event.getX() >= 0 && event.getX() <= v.getWidth() &&
                                                    event.getY() >= 0 && event.getY() <= v.getHeight()) {
                                                // 指がボタンの中なら、押下時の背景と文字色にする
                                                button.setBackground(pressedShape);
                                                button.setTextColor(Color.WHITE);
                                            } else {
                                                // 指がボタンの外なら、通常時の背景と文字色に戻す
                                                button.setBackground(defaultShape);
                                                button.setTextColor(textColorNormal);
                                            }
                                            break;
                                    }
                                    return true; // このリスナーがイベントを処理したことを示す
                                }

                            });
                        }
                    }
                }
            }
        });
    }

}
