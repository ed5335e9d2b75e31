/*
 * Declares the six hooks a listener implements; both error hooks carry a numeric code, and one of
 * them adds a message.
 */
package game.kemco.kemcoadmob;

/**
 * Banner events handed back to the game.
 */
public interface syronorAdMobCallbackInterface {
    void adLoad();
    void adError(int errorCode);
    void adErrorMessage(int errorCode, String message);
    void adOpen();
    void adClose();
    void adClick();
}
