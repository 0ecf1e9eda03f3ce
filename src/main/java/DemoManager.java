/*
 * Drives the demo and subscription flow: setAction(1) loads limits and texts from application
 * properties into shared static fields, and the other action codes read those fields to show a
 * message menu on GameScreen. update and paint run a two-state screen that shows a centred splash
 * until key flag 64 is set, then hands over to a dialog menu. buildUrl and callUrl form the
 * network step: buildUrl composes a GET URL from the properties loaded under action 1 plus the
 * carrier type and game id. callUrl fetches that URL with up to three attempts and turns the first
 * response byte into a yes or no.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public class DemoManager {

    /**
     * Last code passed to setAction, unless the MRC-only early return skipped it; 1 loads
     * configuration and 2 to 11 each show a different message menu.
     */
    public static int action;
    /**
     * 0 while the splash is shown, any other value while the dialog menu is active; only update
     * changes it.
     */
    private static int state;
    public static String demoUrl;
    /**
     * Read from properties under action 1; a missing property counts as 0.
     */
    public static int playLimit;
    public static int timeLimit;
    public static int gameLimit;
    /**
     * Stays true unless action 1 reads a time limit of 0; nothing here sets it back to true.
     */
    public static boolean timeLimited = true;

    private static String infoText;
    private static String playExpText;
    private static String upgradePrompt;
    private static String timeExpPrompt;

    private static Sprite splash;
    private static ChoiceList dialog;

    public static boolean demoEnabled;
    public static boolean mrcCarrier = false;

    /**
     * Digits entered by the player; action 8 formats them for display and buildUrl can append them
     * to the URL.
     */
    public static String phoneNumber = "";
    private static String apUrl;
    public static String apUnlimitedText;
    public static String apSubscribeText;
    public static String apPhoneNumberText;

    public static String phoneNumberError;
    public static String phoneNumberSucceed;
    public static String phoneNumberFail;

    /**
     * Codes 2 to 11 rely on texts loaded by an earlier call with code 1, since those fields stay
     * null until then.
     */
    public static void setAction(int demoAction) {
        // nothing to do when MRC is enabled without demo mode
        if (GameMIDletTRANSG1.mrcEnabled && !GameMIDletTRANSG1.demoEnabled) {
            // Returning here also leaves action at its previous value.
            return;
        }
        action = demoAction;

        if (action == 1) {
            // read the demo settings from the application properties
            String demoEnabledProperty = GameScreen.getAppProperty2("Glu-Demo-Enabled");
            demoEnabled = false;
            if (demoEnabledProperty != null) {
                // Only a case-insensitive "true" enables demo mode; a missing property leaves it
                // false and skips all further loading.
                demoEnabled = demoEnabledProperty.toLowerCase().equals("true");
            }
            if (demoEnabled) {
                demoUrl = GameScreen.getAppProperty2("Glu-Demo-Url");

                String playLimitStr = GameScreen.getAppProperty2("Glu-Demo-Play-Limit");
                if (playLimitStr == null) {
                    playLimitStr = "0";
                }
                // A non-numeric value makes Integer.parseInt throw NumberFormatException out of
                // setAction.
                playLimit = Integer.parseInt(playLimitStr);

                String timeLimitStr = GameScreen.getAppProperty2("Glu-Demo-Time-Limit");
                if (timeLimitStr == null) {
                    timeLimitStr = "0";
                }
                timeLimit = Integer.parseInt(timeLimitStr);

                if (timeLimit == 0) {
                    timeLimited = false;
                }

                String gameLimitStr = GameScreen.getAppProperty2("Glu-Demo-Game-Limit");
                if (gameLimitStr == null) {
                    gameLimitStr = "0";
                }
                gameLimit = Integer.parseInt(gameLimitStr);

                infoText = GameScreen.getAppProperty2("Glu-Demo-Info-Text");
                playExpText = GameScreen.getAppProperty2("Glu-Demo-Play-Exp");
                upgradePrompt = GameScreen.getAppProperty2("Glu-Demo-Upgrade-Prompt");
                timeExpPrompt = GameScreen.getAppProperty2("Glu-Demo-Time-Exp-Prompt");

                // the info text has three '|'-separated optional parts
                int delim1 = infoText.indexOf('|');
                int delim2 = infoText.indexOf('|', delim1 + 1);
                int delim3 = infoText.indexOf('|', delim2 + 1);
                if (delim1 != -1 && delim2 != -1 && delim3 != -1) {
                    String rebuiltInfoText = infoText.substring(0, delim1);
                    if (playLimit != 0) {
                        rebuiltInfoText += infoText.substring(delim1 + 1, delim2);
                    }
                    if (timeLimit != 0 || gameLimit != 0) {
                        rebuiltInfoText += infoText.substring(delim2 + 1, delim3);
                    }
                    rebuiltInfoText += infoText.substring(delim3 + 1);
                    infoText = rebuiltInfoText;
                }

                // AP texts and URL are loaded only when MRC is enabled; otherwise they stay null
                // for actions 7 to 11 and for buildUrl.
                if (GameMIDletTRANSG1.mrcEnabled) {
                    apUrl = GameScreen.getAppProperty2("Glu-AP-URL");
                    apUnlimitedText = GameScreen.getAppProperty2("Glu-AP-Unlimited");
                    apSubscribeText = GameScreen.getAppProperty2("Glu-AP-Subscribe");
                    apPhoneNumberText = GameScreen.getAppProperty2("Glu-AP-Phone-Number-Text");
                    phoneNumberError = GameScreen.getAppProperty2("Glu-AP-Phone-Number-Error");
                    phoneNumberSucceed = GameScreen.getAppProperty2("Glu-AP-Phone-Number-Succeed");
                    phoneNumberFail = GameScreen.getAppProperty2("Glu-AP-Phone-Number-Fail");
                }
            }
        } else if (action == 4) {
            String message = upgradePrompt;
            GameScreen.currentMenu = null;
            // build list from string
            GameScreen.setMenu(GameScreen.createMenu(GameScreen.strings[68], message, null, null));
        } else if (action == 2) {
            // Remaining plays fill the %A token; playLimit 5 with recordPlayCount 2 shows 3.
            int playCount = playLimit - GameScreen.recordPlayCount;
            String message = GameScreen.replaceToken(infoText, "%A", Integer.toString(playCount));
            GameScreen.currentMenu = null;
            // build list from string
            GameScreen.setMenu(GameScreen.createMenu(GameScreen.strings[97], message, null, null));
        } else if (action == 3) {
            String message = timeExpPrompt;
            GameScreen.currentMenu = null;
            // build list from string
            GameScreen.setMenu(GameScreen.createMenu(GameScreen.strings[67], message, null, null));
        } else if (action == 5) {
            String message = playExpText;
            GameScreen.currentMenu = null;
            // build list from string
            GameScreen.setMenu(GameScreen.createMenu(GameScreen.strings[67], message, null, null));
        } else if (action == 6) {
            String message = upgradePrompt;
            GameScreen.currentMenu = null;
            // build list from string
            GameScreen.setMenu(GameScreen.createMenu(GameScreen.strings[68], message, null, null));
        } else if (action == 7) {
            // Unlike the other actions, this builds a ChoiceList directly from one choice label
            // and two message texts.
            String[] messages = new String[] { apUnlimitedText, apSubscribeText };
            GameScreen.currentMenu = null;
            String choice = GameScreen.strings[68];
            GameScreen.setMenu(new ChoiceList(new String[] { choice }, messages, 1));
        } else if (action == 8) {
            // format the phone number as (xxx)xxx-xxxx
            String tempStr = DemoManager.phoneNumber;
            // "5551234567" becomes "(555)123-4567" and "55512" becomes "(555)12"; three digits or
            // fewer are shown as typed.
            if (DemoManager.phoneNumber.length() > 6) {
                tempStr = "(" + DemoManager.phoneNumber.substring(0, 3) + ")" +
                    DemoManager.phoneNumber.substring(3, 6) + "-" +
                    DemoManager.phoneNumber.substring(6);
            } else if (DemoManager.phoneNumber.length() > 3) {
                tempStr = "(" + DemoManager.phoneNumber.substring(0, 3) + ")" + DemoManager.phoneNumber.substring(3);
            }
            // A formatted number, if any, is followed by a blank line before the prompt text.
            String message = ((tempStr.length() > 0) ? (tempStr + "\n\n") : "") + apPhoneNumberText;
            String choice = GameScreen.strings[68];
            GameScreen.currentMenu = null;
            GameScreen.setMenu(GameScreen.createMenu(choice, message, null, null));
        } else if (action == 9) {
            String message = phoneNumberError;
            String choice = GameScreen.strings[68];
            GameScreen.currentMenu = null;
            GameScreen.setMenu(GameScreen.createMenu(choice, message, null, null));
        } else if (action == 10) {
            String message = phoneNumberSucceed;
            String choice = GameScreen.strings[68];
            GameScreen.currentMenu = null;
            GameScreen.setMenu(GameScreen.createMenu(choice, message, null, null));
        } else if (action == 11) {
            String message = phoneNumberFail;
            String choice = GameScreen.strings[68];
            GameScreen.currentMenu = null;
            GameScreen.setMenu(GameScreen.createMenu(choice, message, null, null));
        }
    }

    /**
     * Drops the splash and dialog references only when freeRes is true; false does nothing.
     */
    private static void reset(boolean freeRes) {
        if (freeRes) {
            splash = null;
            dialog = null;
        }
    }

    public static boolean isDemoEnabled() {
        return demoEnabled;
    }

    /**
     * Index 0 gives the label text, 1 the dialog object, and any other index null.
     */
    public static Object getItem(int index) {
        switch (index) {
        case 0:
            return GameScreen.strings[68];
        case 1:
            return dialog;
        }

        return null;
    }

    /**
     * In state 0, key flag 64 either opens the dialog as the menu (screenState 30, state 1) or,
     * without demo mode or a dialog, frees resources and returns to the main menu. In state 1, bit
     * 0x80 of pressedKeys returns to state 0; otherwise handleFire runs on every call.
     */
    public static void update() {
        if (state == 0) {
            if (GameScreen.testKeyFlag(64)) {
                if (demoEnabled && dialog != null) {
                    GameScreen.setMenu(dialog);
                    GameScreen.screenState = 30;
                    state = 1;
                } else {
                    reset(true);
                    GameScreen.setMenu(GameScreen.mainMenu);
                }
            }
        } else {
            if ((GameScreen.pressedKeys & 0x80) != 0) {
                state = 0;
            } else {
                GameScreen.instance.handleFire();
            }
        }
    }

    /**
     * State 0 centres the splash: a 100-pixel-wide splash on a 240-pixel screen is drawn at x =
     * 70, since >> 1 halves the free space. Any other state draws the menu.
     */
    public static void paint(Graphics g) {
        if (state == 0) {
            GameScreen.clearScreen(g, 0);
            if (splash != null) {
                splash.draw(g, ((FontRegistry.screenWidth - splash.width) >> 1), ((FontRegistry.screenHeight - splash.height) >> 1));
            }
            GameScreen.drawSoftKeys(g, 2);
        } else {
            GameScreen.drawMenu(g, true);
        }
    }

    /**
     * apUrl is concatenated directly with "type=", so it must already end where a query parameter
     * can start, such as with '?'.
     */
    public static String buildUrl(String phoneNumber) {
        String url;
        if (mrcCarrier) {
            url = apUrl + "type=" + "mrc" + "&gid=" + GameMIDletTRANSG1.mrcGameId;
        } else {
            url = apUrl + "type=" + "non_mrc" + "&gid=" + GameMIDletTRANSG1.mrcGameId;
        }
        if (phoneNumber != "") {
            url = url + "&phNo=" + phoneNumber;
        }
        // The placeHolder parameter is added unless Glu-Wap-Type is exactly "push"; a missing
        // property also adds it.
        String wapType = GameScreen.getAppProperty2("Glu-Wap-Type");
        if (wapType == null || !wapType.equals("push")) {
            url = url + "&placeHolder=null";
        }

        return url;
    }

    /**
     * Returns true only when a 200 response's first byte is '0'; a '1' returns false at once. A
     * non-200 code, any other first byte or an exception each count as one failed attempt and the
     * loop retries, giving false after the third. A 503 followed by a 200 whose body starts with
     * '0' gives true on the second try.
     */
    public static boolean callUrl(String url) {
        HttpConnection httpConn = null;
        InputStream iStrm = null;
        int tryCount = 0;
        boolean action = false;

        while (true) {
            try {
                System.out.println("url call:" + url);
                httpConn = (HttpConnection) Connector.open(url);
                httpConn.setRequestMethod(HttpConnection.GET);
                httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                httpConn.setRequestProperty("Content-Type", "application/octet-stream");
                httpConn.setRequestProperty("Connection", "close");
                int responseCode = httpConn.getResponseCode();
                if (responseCode != 200) {
                    System.out.println("responseCode: " + responseCode);
                    tryCount++;
                    if (tryCount > 2) {
                        System.out.println("failing with connection error:" + httpConn.getResponseCode());
                        action = false;
                        break;
                    } else {
                        continue;
                    }
                } else {
                    iStrm = httpConn.openInputStream();
                    byte[] dataBuf = new byte[6];
                    // Only the first byte is inspected.
                    iStrm.read(dataBuf);
                    switch (dataBuf[0]) {
                    case '0':
                        action = true;
                        break;
                    case '1':
                        action = false;
                        break;
                    default:
                        tryCount++;
                        if (tryCount > 2) {
                            System.out.println("failing with response error code:" + dataBuf[0]);
                            action = false;
                            // This break only leaves the switch; the break after the switch then
                            // ends the loop.
                            break;
                        }
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                System.out.println("1. failing trycount " + tryCount + " with exception:");
                e.printStackTrace();
                tryCount++;
                if (tryCount > 2) {
                    action = false;
                    break;
                }
            } finally {
                // The finally block runs on every pass, including after continue, so each
                // attempt's connection is closed before the next one opens; an exception while
                // closing makes the method return false immediately.
                try {
                    if (httpConn != null) {
                        httpConn.close();
                    }
                    if (iStrm != null) {
                        iStrm.close();
                    }
                } catch (Exception e1) {
                    return false;
                }
            }
        }
        return action;
    }
}
