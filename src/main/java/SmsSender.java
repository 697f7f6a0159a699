import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信计费 (pay by SMS). All static. An offer starts with activate, GameMain shows the prompt from
 * buildPromptText and sends on the left soft key; after sendCount successful sends it calls
 * GameMain.applyReward, the only caller of enableFeature. Every code needs one SMS; SMS number k
 * goes to phoneNumbers[k] with smsContents[k] (element 0 while one SMS is needed).
 */
public final class SmsSender {
    // 号码、内容、单价、结尾信息，由 GameCanvas 从 tt 读入
    static String[] phoneNumbers;
    static String[] smsContents;
    static int unitsPerSms;
    static String suffix;
    // 当前计费点，-1 表示没有
    static int currentId = -1;
    // 已发送条数 / 需要条数
    static int currentPage = 0;
    static int sendCount = 1;
    // 下一条提示文字待生成
    static boolean buildPending = false;
    // 菜单存档时的存档位
    static int counter = 0;
    // 0 双倍经验, 1 双倍金币, 2 双倍掉落, 9 传送
    static boolean featureA = false;
    static boolean featureB = false;
    static boolean featureC = false;
    static boolean featureE = false;
    // 7 即时保存, 11-13 剧情
    private static boolean featureD = false;
    private static boolean featureF = false;
    private static boolean featureG = false;
    private static boolean featureH = false;

    // 计费点名称，按代码
    private static final String[] NAMES = {"双倍经验", "双倍金币", "双倍掉落", "3000金币", "提升3级", "随机装备",
            "随机宝石", "即时保存", "原地复活", "传送功能", "5个技能点", "剧情", "剧情", "剧情"};

    /**
     * True when the code is already owned. Otherwise starts the offer of that code and returns
     * false; one-off codes always start an offer.
     */
    static boolean activate(int code) {
        if (isFeatureEnabled(code)) {
            return true;
        }
        currentId = code;
        currentPage = 0;
        sendCount = 1;
        buildPending = true;
        return false;
    }

    /**
     * The prompt for SMS currentPage + 1 of sendCount, once per buildPending; null otherwise.
     */
    static String buildPromptText(int code, String extra) {
        if (!buildPending || code == -1) {
            return null;
        }
        buildPending = false;
        StringBuffer sb = new StringBuffer("购买");
        sb.append(code >= 0 && code < NAMES.length ? NAMES[code] : "道具");
        sb.append("，需发送第").append(currentPage + 1).append("/").append(sendCount).append("条短信");
        sb.append("，资费").append(unitsPerSms).append("元/条。");
        if (extra != null) {
            sb.append(extra);
        }
        if (suffix != null) {
            sb.append(suffix);
        }
        // # $ * / 是颜色标记，原样显示要加 ^
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '#' || c == '$' || c == '*' || c == '/') {
                text.append('^');
            }
            text.append(c);
        }
        return text.toString();
    }

    /**
     * Sends SMS number currentPage of the current offer. True only when the send went through.
     */
    static boolean sendSucceeded() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + phoneNumbers[currentPage]);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(smsContents[currentPage]);
            conn.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    static boolean isFeatureEnabled(int code) {
        switch (code) {
            case 0:
                return featureA;
            case 1:
                return featureB;
            case 2:
                return featureC;
            case 7:
                return featureD;
            case 9:
                return featureE;
            case 11:
                return featureF;
            case 12:
                return featureG;
            case 13:
                return featureH;
            default:
                return false;
        }
    }

    static void enableFeature(int code) {
        switch (code) {
            case 0:
                featureA = true;
                break;
            case 1:
                featureB = true;
                break;
            case 2:
                featureC = true;
                break;
            case 7:
                featureD = true;
                break;
            case 9:
                featureE = true;
                break;
            case 11:
                featureF = true;
                break;
            case 12:
                featureG = true;
                break;
            case 13:
                featureH = true;
                break;
            default:
                break;
        }
    }
}
