import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 * 游戏画布，包含 draw 事件，key事件和游戏内部事件的处理
 *
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 本帧按下的按键 */
    public static int heldKeys = 0;

    /** 本帧释放的按键 */
    public static int releasedKeys = 0;

    /** 当前仍按住的按键 */
    public static int stickyKeys = 0;

    /** 屏幕使用的字体 */
    public static Font font;

    /** 字体高度和一个汉字的宽度 */
    static int fontHeight;
    static int cjkCharWidth;

    /**
     * -1 means no pending switch; run() handles 0 and 1.
     */
    public static byte nextScreen = -1;

    public static int stateCode = -1;

    public static byte lastMode = -1;

    public static boolean soundEnabled = true;

    static boolean musicEnabled = true;

    /** 等待一帧的时间 */
    static int frameDelay = 40;

    static String gameName = "";

    static String url = "";
    static boolean hasUrl = false;
    static String[] exitImages;

    static boolean hasExitLinks = true;

    /** 当前状态 */
    private byte mode;

    public String aboutText;

    /** 游戏中央调度器的引用，用于退出应用程序 */
    GameMidlet midlet;

    boolean visible;

    /** 屏幕的高度和宽度，在构造时由 getHeight 和 getWidth 取得 */
    int screenHeight;
    int screenWidth;

    /** 游戏线程是否继续运行，stop() 时置为 false */
    static boolean running;

    /** 用于记录时间内容的存放数组 */
    public String[] timeLabels;

    /** 屏幕是否被中止 */
    volatile boolean paused;

    /** 恢复后的计时，计时未完时不会再次暂停 */
    int cooldown;

    /** 当前的游戏场景 */
    Drawable currentScreen;

    private Thread gameThread;

    int frameCount;

    private int pendingKeys;
    private int pendingReleases;

    boolean pausedExternally;

    public GameCanvas(GameMidlet midlet) {
        aboutText = "";
        visible = true;
        screenHeight = 320;
        screenWidth = 240;
        running = true;
        timeLabels = new String[]{"空", "空", "空"};

        paused = false;
        cooldown = 0;

        frameCount = 0;

        pendingKeys = 0;
        pendingReleases = 0;
        pausedExternally = false;

        String spContent = readText("tt");

        // Each value starts after the "=" of its "@key=" tag and ends at the next "\r\n", so the
        // resource needs CRLF line endings.
        int s = spContent.indexOf("=", spContent.indexOf("@gamename=", 0));
        int e = spContent.indexOf("\r\n", s);
        gameName = spContent.substring(s + 1, e);

        // 号码列表
        s = spContent.indexOf("=", spContent.indexOf("@s=", e));
        e = spContent.indexOf("\r\n", s);

        // The "@s=" tag is searched from the end of the game name line, so it must come after
        // "@gamename=".
        String s2 = spContent.substring(s + 1, e);
        Vector v = new Vector();
        // Values are split on "&&"; text without a separator yields one element, and an empty
        // value yields one empty string.
        int offet2 = 0;

        int index;

        // 以 && 分隔
        while ((index = s2.indexOf("&&", offet2)) != -1) {
            String temp = s2.substring(offet2, index);
            offet2 = index + 2;
            v.addElement(temp);
        }
        v.addElement(s2.substring(offet2, s2.length()));

        int vLen = v.size();
        String[] numbers = new String[vLen];
        for (int m = 0; m < vLen; ++m) {
            numbers[m] = (String) v.elementAt(m);
        }
        v.removeAllElements();

        s = spContent.indexOf("=", spContent.indexOf("@c=", 0));
        e = spContent.indexOf("\r\n", s);

        // 发送内容
        String s3 = spContent.substring(s + 1, e);
        Vector v2 = new Vector();
        offet2 = 0;
        while ((index = s3.indexOf("&&", offet2)) != -1) {
            String temp = s3.substring(offet2, index);
            offet2 = index + 2;
            v2.addElement(temp);
        }
        v2.addElement(s3.substring(offet2, s3.length()));

        int v2Len = v2.size();
        String[] smsContents = new String[v2Len];
        for (int n = 0; n < v2Len; ++n) {
            smsContents[n] = (String) v2.elementAt(n);
        }
        v2.removeAllElements();

        SmsSender.phoneNumbers = numbers;
        SmsSender.smsContents = smsContents;
 
        // 单价
         s = spContent.indexOf("=", spContent.indexOf("@onePrice=", 0));
         e = spContent.indexOf("\r\n", s);
         // The price must be a plain integer, otherwise parseInt throws out of the constructor.
         int price = Integer.parseInt(spContent.substring(s + 1, e));
         SmsSender.unitsPerSms = price;
         
        // 结尾信息
        s = spContent.indexOf("=", spContent.indexOf("@pp=", 0));
        e = spContent.indexOf("\r\n", s);
        String pps = spContent.substring(s + 1, e);

        // 图片名称
        s = spContent.indexOf("=", spContent.indexOf("@logo=", 0));
        e = spContent.indexOf("\r\n", s);
        String linkImages = spContent.substring(s + 1, e);

        // wap 地址
        s = spContent.indexOf("=", spContent.indexOf("@url=", 0));
        e = spContent.indexOf("\r\n", s);
        url = spContent.substring(s + 1, e);
        // hasUrl is false only when the url value is empty.
        if (url == null || url.equals("")) {
            hasUrl = false;
        } else
            hasUrl = true;

        SmsSender.suffix = pps;

        v = new Vector();
        // Unlike the number and content lists, an empty logo value gives a zero-length exitImages.
        if (linkImages != null && !linkImages.equals("")) {
            offet2 = 0;
            while ((index = linkImages.indexOf("&&", offet2)) != -1) {
                String imageName = linkImages.substring(offet2, index);
                offet2 = index + 2;
                v.addElement(imageName);
            }
            v.addElement(linkImages.substring(offet2, linkImages.length()));
        }

        // 链接的图片名称
        exitImages = new String[v.size()];
        v.copyInto(exitImages);
        v.removeAllElements();


        // The about text runs from here to the end of the file, must come after "@url=" and may
        // span several lines.
        s = spContent.indexOf("=", spContent.indexOf("@about", s));
        e = spContent.length();
        aboutText = spContent.substring(s + 1, e);


        loadExitLinks();


        new GameSaveManager(null, this);
        // The real canvas size replaces the 240 by 320 defaults set above.
        setFullScreenMode(true);
        screenHeight = getHeight();
        screenWidth = getWidth();
        this.midlet = midlet;
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        // Width of one CJK character, cached once for layout.
        cjkCharWidth = font.stringWidth("一");
        this.gameThread = new Thread(this);
        GameMain.music = MusicPlayer.getInstance(this);
        GameMain.canvas = this;

        new GameSaveManager(null, this).loadGameStore();
        GameMain.loadImages();

        // The first screen gets pause() before the thread starts, as a switched-in screen does in
        // run().
        currentScreen = MusicPrompt.getInstance(this);
        currentScreen.pause();
        // Started last, so run() sees every field set above.
        gameThread.start();
    }

    /**
     * 载入更多游戏链接的图片和对应的文本
     */
    private void loadExitLinks() {

        int eqPos;
        int lineEnd;

        String content = readText("/exiturl.txt");
        int countPos = content.indexOf("=", content.indexOf("@count=", 0));
        int gotoCount = Integer.parseInt(content.substring(countPos + 1, content.indexOf("\r\n", countPos)));
        int offset = countPos;

        hasExitLinks = false;
        if (gotoCount > 0) {
            hasExitLinks = true;
        }

        // A count of 0 gives empty arrays and hasExitLinks false; a negative count throws when the
        // arrays are sized.
        ExitLinks.imageNames = new String[gotoCount];
        ExitLinks.urls = new String[gotoCount];
        ExitLinks.intros = new String[gotoCount];

        for (int i = 0; i < gotoCount; ++i) {
            // Each tag is searched after the previous one, so every entry must list "@img=",
            // "@url=", "@intro=" in that order, after "@count=".
            eqPos = content.indexOf("=", content.indexOf("@img=", offset));

            lineEnd = content.indexOf("\r\n", eqPos);
            ExitLinks.imageNames[i] = content.substring(eqPos + 1, lineEnd);


            eqPos = content.indexOf("=", content.indexOf("@url=", eqPos));

            lineEnd = content.indexOf("\r\n", eqPos);
            ExitLinks.urls[i] = content.substring(eqPos + 1, lineEnd);


            eqPos = content.indexOf("=", content.indexOf("@intro=", eqPos));

            lineEnd = content.indexOf("\r\n", eqPos);
            ExitLinks.intros[i] = content.substring(eqPos + 1, lineEnd);

            offset = eqPos;
        }
    }

    /**
     * 中断游戏线程
     */
    public final void stop() {
        running = false;
    }


    /**
     * 设置时间字符串
     *
     * @param labelIndex 保存字符串位置
     * @param timePos    时间（秒）
     */
    public final void setTimeLabel(int labelIndex, long timePos) {
        // Example: 125 seconds gives "02:05"; minutes above 99 print with more digits. labelIndex
        // must be 0 to 2 for the three entries set in the constructor.
        int minute = (int) (timePos / 60);
        int second = (int) (timePos % 60);

        StringBuffer buffer = new StringBuffer();

        if (minute >= 10) buffer.append(minute);
        else {
            buffer.append(0);
            buffer.append(minute);
        }

        buffer.append(":");

        if (second >= 10) buffer.append(second);
        else {
            buffer.append(0);
            buffer.append(second);
        }

        timeLabels[labelIndex] = null;
        timeLabels[labelIndex] = buffer.toString();
    }

    /**
     * 立即清除所有保存的按键信息
     */
    public final void clearKeys() {
        // heldKeys and releasedKeys keep this frame's values until the next loop pass overwrites
        // them.
        stickyKeys = pendingKeys = pendingReleases = 0;
    }

    /**
     * 绘制屏幕，暂停时显示返回提示
     */
    @Override
    protected final void paint(Graphics g) {
        g.setFont(font);
        if (paused) {
            String tip = "按右软件键返回";
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            // Centres the tip; on a 240-wide screen a 112-pixel text starts at x 64.
            g.drawString(tip, (screenWidth - GameCanvas.font.stringWidth(tip)) / 2, (screenHeight - fontHeight) / 2, 0);
        } else if (currentScreen != null) currentScreen.render(g);
    }


    /**
     * 读取 UTF-8 编码的文本资源
     *
     * @param name 资源名称
     * @return 返回读入的字符串
     */
    public final String readText(String name) {
        InputStream in = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] raw = new byte[1024];
        String text = "";
        try {
            int len;
            final String encoding = "UTF-8";
            in = getClass().getResourceAsStream(name);
            // A missing resource or a read error yields "", and the exception is only printed.
            if (in == null) {
                text = "";
            } else {
                while ((len = in.read(raw)) > 0) {
                    dos.write(raw, 0, len);
                }
                text = new String(baos.toByteArray(), encoding);
                in.close();
            }
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println("getTextByUTF Error:" + e.toString());
        }
        return text;
    }

    /**
     * 按键按下消息处理过程，按键转换成游戏的按键编码，在游戏循环里读入
     *
     * @param keyCode 系统按键值
     */
    @Override
    protected final synchronized void keyPressed(int keyCode) {
        int keyFlag = DrawUtil.keyCodeToFlag(keyCode);
        if (paused) {
            // While paused only the key mapped to flag 64 is handled; other presses are not
            // queued.
            if (keyFlag == 64) {
                // After resuming, 50 frames, about 2 seconds at 40 ms, must pass before hideNotify()
                // can pause again.
                cooldown = 50;
                paused = false;
                // The matching play call is made only if hideNotify() made one when pausing.
                if (pausedExternally) GameMain.music.play((byte) -99, -1);
            }
        } else pendingKeys |= keyFlag;
    }

    /**
     * 按键释放消息处理过程，按键转换成游戏的按键编码，在游戏循环里读入
     *
     * @param keyCode 系统按键值
     */
    @Override
    protected final synchronized void keyReleased(int keyCode) {
        pendingReleases |= DrawUtil.keyCodeToFlag(keyCode);
    }

    /**
     * 退出游戏程序
     */
    public final void exitApp() {
        try {
            // Exceptions from exiting are ignored.
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * 不做处理
     */
    @Override
    public final void showNotify() {
    }

    /**
     * 游戏转入中断过程，如果发出声音，则中断发出声音
     */
    @Override
    public final void hideNotify() {
        if (!paused) {
            if (cooldown == 0) {
                paused = true;
                pausedExternally = false;
                // pausedExternally records whether play(-1, 0) was called here, so keyPressed()
                // knows whether to make the matching call.
                if (GameMain.paused) {
                    pausedExternally = true;
                    GameMain.music.play((byte) -1, 0);
                }
            }
        }
    }

    @Override
    public final void run() {
        // The delay is read once, so later changes to frameDelay do not affect this loop.
        int delay = GameCanvas.frameDelay;

        while (true) {
            if (!running) {
                break;
            }

            if (paused) {
                continue;
            }

            long systemTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            // Pending input is copied into the per-frame fields and then zeroed, so one press
            // shows in heldKeys for exactly one frame. The key handlers wait meanwhile, so no
            // press falls between the copy and the reset.
            synchronized (GameCanvas.this) {
                GameCanvas.heldKeys = GameCanvas.this.pendingKeys;
                GameCanvas.releasedKeys = GameCanvas.this.pendingReleases;
                // Presses add to the held set and releases remove from it; 0xFFFFFFFF ^ x equals ~x.
                // Example: sticky 0b01, pressed 0b10, released 0b01 gives 0b10.
                GameCanvas.stickyKeys = (GameCanvas.stickyKeys |= GameCanvas.this.pendingKeys) & (0xFFFFFFFF ^ GameCanvas.this.pendingReleases);
                GameCanvas.this.pendingKeys = 0;
                GameCanvas.this.pendingReleases = 0;
            }

            if (GameCanvas.this.cooldown > 0) {
                --GameCanvas.this.cooldown;
            }
            ++GameCanvas.this.frameCount;
            // frameCount stays within 0 to 1000.
            if (GameCanvas.this.frameCount > 1000) {
                GameCanvas.this.frameCount = 0;
            }

            // On a switch the old screen's update() runs before it is dropped and the new one gets
            // pause() once; resetting nextScreen to -1 stops the switch repeating.
            if (GameCanvas.nextScreen != -1) {
                if (GameCanvas.this.currentScreen != null) {
                    GameCanvas.this.currentScreen.update();
                    GameCanvas.this.currentScreen = null;
                }

                switch (GameCanvas.nextScreen) {
                    case 0:
                        GameCanvas.this.currentScreen = GameMain.getInstance(GameCanvas.this);
                        break;
                    case 1:
                        GameCanvas.this.currentScreen = ExitLinks.getInstance(GameCanvas.this);
                        break;
                }

                GameCanvas.this.currentScreen.pause();
                GameCanvas.nextScreen = -1;
            }

            GameCanvas.this.currentScreen.resume();

            // Sleeps the rest of the frame budget: a 15 ms frame with a 40 ms delay sleeps 25 ms,
            // and a slower frame does not sleep.
            long elapsed = System.currentTimeMillis() - systemTime;
            if (elapsed < delay) {
                try {
                    Thread.sleep(delay - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }

        // Reached only after stop() clears running.
        GameCanvas.this.exitApp();
    }
}
