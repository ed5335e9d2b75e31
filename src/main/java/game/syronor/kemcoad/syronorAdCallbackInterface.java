package game.syronor.kemcoad;

// 広告のコールバック
public interface syronorAdCallbackInterface {
    // 広告データ更新（0:英語 1:日本語）
    void adUpLoad(int language);
    // 広告を開いた
    void adOpne();
    // 広告を閉じた
    void adClose();
}
