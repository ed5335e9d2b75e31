/*
 * Builds a custom-layout menu dialog with buttons that open the privacy policy, re-ask for
 * consent, or close it. The constructor inflates the layout once and wires each button through
 * setupCustomButton. That method adds a pressed-color state and runs the action when a touch is
 * released inside the button. Each time nothing is showing, choiceDialogView wraps that one
 * inflated view in a new AlertDialog on the UI thread. The same view and listeners therefore serve
 * every dialog, and each action dismisses whichever dialog the field holds at that moment.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import game.kemco.eula.R;

//======================================================
// ダイアログ管理クラス
//======================================================
public class ppresetDialog {
    private Activity activity;                      // 親アクティビティ
    /**
     * Null until choiceDialogView first runs, which is why every button action checks it before
     * dismissing.
     */
    public AlertDialog dialog = null; // ダイアログ
    /**
     * Inflated once in the constructor and placed into every dialog this instance creates. Its
     * parent must be cleared before each reuse.
     */
    public View dialogView = null;

    //============================================
    // コンストラクタ
    //============================================
    public ppresetDialog(Activity activity){

        this.activity =  activity;

        // 1. カスタムレイアウトのXMLからViewを生成
        LayoutInflater inflater = LayoutInflater.from(activity);

        // R.layout.prybacy_dialogは作成したXMLファイルの名前
        dialogView = inflater.inflate(R.layout.prybacy_dialog, null);

        // 2. 各Buttonに共通処理（押下時の色変更）を設定

        // --- ボタンごとの処理 ---
        setupCustomButton(R.id.dialog_text_pp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EulaActivity2.showPrivacyPolicy(activity); // 既存のメソッド呼び出し
                if (dialog != null) dialog.dismiss();
            }
        });

        // 同意の再確認
        setupCustomButton(R.id.dialog_consent_reset, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The consent message is requested before the dismissal, from inside the touch
                // handler.
                ConsentActivity.showResetConsentMessage(activity); // 既存のメソッド呼び出し
                if (dialog != null) dialog.dismiss();
            }
        });

        // 閉じるボタン
        setupCustomButton(R.id.dialog_pp_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) dialog.dismiss();
            }
        });

    }


    // ---------------------------------------------------------
    // 共通ヘルパーメソッド: ボタンの色変更とクリック処理
    // ---------------------------------------------------------
    private void setupCustomButton(int buttonId, final View.OnClickListener clickListener) {
        // An id missing from the inflated layout gives null, and that button is then left without
        // the pressed look or action.
        final Button button = dialogView.findViewById(buttonId);
        if (button == null) return;

        // 色定義
        final int textColorNormal = Color.BLACK;        // 通常時: 黒
        final int bgColorPressed = Color.parseColor("#58535E"); // 押下時の背景色
        final int textColorPressed = Color.WHITE;       // 押下時: 白

        // At density 3.0 the corners are 24 px. The button's layout background is read once before
        // any change, and every release, move-out or cancel puts it back, so the normal look stays
        // as the XML defines it.
        final float cornerRadius = 8 * activity.getResources().getDisplayMetrics().density;
        // 通常時の背景
        final Drawable defaultBg = button.getBackground();

        // 押下時の背景
        final GradientDrawable pressedShape = new GradientDrawable();
        pressedShape.setColor(bgColorPressed);
        pressedShape.setCornerRadius(cornerRadius);

        // The event is consumed on every action, so clickListener is called directly here rather
        // than through the button's own click handling.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 押した時: 押下時の背景にし、文字を白にする
                        button.setBackground(pressedShape);
                        button.setTextColor(textColorPressed);
                        break;

                    // The release position decides. Edges count as inside, so on a 150 px wide
                    // button x = 150 runs the action, while x = 151 only restores the look.
                    case MotionEvent.ACTION_UP:
                        // 離した時: 範囲内なら実行
                        if (event.getX() >= 0 && event.getX() <= v.getWidth() &&
                                event.getY() >= 0 && event.getY() <= v.getHeight()) {

                            // 見た目を戻す
                            button.setBackground(defaultBg);
                            // The look is restored before the action because every action given in
                            // this class dismisses the dialog.
                            button.setTextColor(textColorNormal);

                            // クリック処理実行（ダイアログを閉じる処理など）
                            clickListener.onClick(v);
                        } else {
                            // 範囲外なら戻すだけ
                            button.setBackground(defaultBg);
                            button.setTextColor(textColorNormal);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // 移動中: 範囲内なら押下時の背景を維持、範囲外なら通常に戻す
                        if (event.getX() >= 0 && event.getX() <= v.getWidth() &&
                                event.getY() >= 0 && event.getY() <= v.getHeight()) {
                            button.setBackground(pressedShape);
                            button.setTextColor(textColorPressed);
                        } else {
                            button.setBackground(defaultBg);
                            button.setTextColor(textColorNormal);
                        }
                        break;

                    // A cancelled gesture only restores the look and never runs the action.
                    case MotionEvent.ACTION_CANCEL:
                        button.setBackground(defaultBg);
                        button.setTextColor(textColorNormal);
                        break;
                }
                return true;
            }
        });
    }

    //============================================
    // 選択ダイアログ生成
    //============================================
    public void choiceDialogView(){

        // Dialog creation must run on the UI thread. The isShowing check below makes repeated
        // calls while the dialog is open do nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ダイアログ表示を行う
                if (dialog ==null || !dialog.isShowing()) {   // ダイアログが表示されていない場合

                    // The view still sits in the previous dialog's window after that dialog closed.
                    if (dialogView.getParent() != null) ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                    // B. AlertDialogを作成し、カスタムViewを適用
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setView(dialogView); // ここでカスタムViewを適用
                    // A view can have only one parent, so the detach above is what lets setView
                    // reuse dialogView. Without it, adding the view to a second dialog would throw
                    // when the view still belongs to the earlier window.
                    dialog = builder.create();

                    // ダイアログ自体の背景を透明にする
                    // (これを行わないと、四隅がカスタム背景の外側に白く残ることがあります)
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    // The transparent window background is set before showing, so only the
                    // layout's own background shapes the visible dialog.
                    dialog.show();

                }
            }
        });
    }
}
