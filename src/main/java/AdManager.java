/*
 * Shows a two-screen prompt, one frame at a time, driven by key codes. processAd builds both
 * screens on its first call, shows screen 0, and reacts to a selection there. A selection whose
 * second entry is 5 returns 2. Any other selection opens the click URL through the platform,
 * destroys the app and returns 1. If that request throws, screen 1 is shown next, and a selection
 * on it returns 2. paint and handlePointer only forward to a screen while one is current.
 */
import javax.microedition.lcdui.Graphics;

public final class AdManager {
    private static Menu currentAd;
    private static Menu[] ads;
    private static String clickUrl;
    private static String referrer;
    private static int adIndex = 0;

    public static void setReferrer(String ref) {
        referrer = ref;
    }

    public static int processAd(int key) {
        int result = 0;
        if (ads == null) {
            // The URL and referrer are built only when ads is null. A referrer passed to
            // setReferrer before this point is kept; otherwise a text entry fills it.
            clickUrl = AppUtil.getInfo(5) + "&aid=84&clk=0&car=" + AppUtil.getInfo(2) + "&lng=" + AppUtil.getLanguage();
            if (referrer == null) {
                referrer = AppUtil.getText(89);
            }
            ads = new Menu[2];
            ads[0] = GameMidlet.getInstance().createScreen();
            ads[0].setStyle(1, 1, 1);
            ads[0].addLabel(AppUtil.getText(91), null, 1);
            ads[0].addField(0, 1, referrer, 0);
            ads[0].setOption(1, 0);
            ads[0].setOption(5, 1);
            ads[0].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
            ads[1] = GameMidlet.getInstance().createScreen();
            ads[1].setStyle(1, 1, 1);
            ads[1].addLabel(AppUtil.getText(91), null, 1);
            ads[1].addField(0, 1, AppUtil.getText(90), 0);
            ads[1].setOption(1, 0);
            ads[1].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        }
        // A call that lands on a different screen only resets it and returns 0. This covers the
        // first call after a build and the switch to screen 1. The key from that call is not
        // passed to the new screen.
        if (currentAd == null || currentAd != ads[adIndex]) {
            currentAd = ads[adIndex];
            currentAd.reset();
        } else {
            int[] selection;
            if ((selection = currentAd.update(key)) != null) {
                if (adIndex == 0) {
                    if (selection[1] == 5) {
                        result = 2;
                    } else {
                        try {
                            GameMidlet.getInstance().platformRequest(clickUrl);
                            GameMidlet.getInstance().destroyApp(false);
                            result = 1;
                        } catch (Exception ex) {
                            // On failure the next call sees ads[1] as a different screen and
                            // resets it, so screen 1 appears one frame later.
                            adIndex = 1;
                        }
                    }
                } else {
                    result = 2;
                }
            }
        }
        // A nonzero result clears every static field, so the next call rebuilds fresh screens and
        // URL and starts again at screen 0.
        if (result != 0) {
            adIndex = 0;
            AppUtil.clearAdState();
            currentAd = null;
            ads = null;
            referrer = null;
            clickUrl = null;
        }
        return result;
    }

    public static void paint(Graphics g) {
        if (currentAd != null) {
            currentAd.paint(g, 0, 0);
        }
    }

    public static void handlePointer(int x, int y) {
        if (currentAd != null) {
            currentAd.handleInput(x, y);
        }
    }
}
