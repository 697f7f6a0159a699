/*
 * Runs the game's main menu screen as a small state machine whose state lives in shared fields.
 * pause() loads the menu images and starts the opening slide. resume() first reacts to
 * GameCanvas.stickyKeys and then advances the scroll or slide animation by one step.
 * render(Graphics) draws the view that the flags select: the link detail view, the scrolling
 * intro, the main menu, or the submenu page given by page. Confirming a main menu entry runs
 * loadSubmenu to prepare that page, and update() drops the state and images, so pause() must run
 * again before the menu can draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * 游戏主菜单界面
 * @see GameCanvas
 */
public final class ExitLinks implements Drawable {
	/**
	 * mode goes from modeIntro to modeMenu to modeDone as the slide finishes; the -1 set by
	 * update() matches no case, so render then shows only the black fill.
	 */
	private final byte modeIntro = 0;
	private final byte modeTitle = 1;
	private final byte modeMenu = 2;
	private final byte modeHelp = 3;
	private final byte modeSelect = 4;
	private final byte modeDone = 99;
	/** 游戏主引用 */
	private GameCanvas game = null;
	/** 面板模式 */
	private byte mode = -1;
	/** 菜单选项个数 */
	private int itemCount = 7;
	/** 游戏中使用的菜单文字图片 */
	private Image menuTextImage = null;
	/** 菜单文字图片中每个标题的高度 */
	private int itemHeight;
	/** 菜单文字图片宽度 */
	private int textWidth;
	/** 菜单窗口图片 */
	private Image menuWindowImage = null;
	private Image menuBackground = null;
	private Image titleImage = null;
	private Animation titleAnim = null;
	private Image windowImage = null;
	private Image swordImage = null;	
	private Image exitImage = null;
	/**
	 * Chooses what back does in the detail view: true stops the game, false returns to the menu.
	 * Opening the view from the menu sets it false, and each back sets it to true again.
	 */
	private boolean showExit = true;
	/**
	 * Set after a main menu entry is confirmed; render then draws the page given by page.
	 */
	private boolean inSubmenu = false;
	private String[] items = null;
	/**
	 * Highest selectable page, set by pause() to 6 when GameCanvas.hasUrl is true and 5 otherwise,
	 * so page 6 can be reached only with a URL.
	 */
	private int lastIndex;
	/**
	 * Selected main menu entry, the active submenu page, and the row drawn from menuTextImage.
	 */
	private int page = 0;
	/**
	 * Pending music on/off choice on page 2, applied only on confirm.
	 */
	private boolean soundOn;
	/**
	 * Pending volume in steps of 10, held to 0..100 after each key. It is not reset when page 2
	 * reopens, and volume/10 gives the filled bars, so 20 fills two.
	 */
	private int volume = 20;
	private boolean introVisible = false;
	/**
	 * Horizontal shift of the intro banner: drops by 2 each step and returns to 0 once it passes
	 * minus the screen width.
	 */
	private int introOffset = 0;
	private Image taijieImage = null;
	private Image lightImage = null;
	private Image bgImage = null;
	private Animation manAnim = null;
	/**
	 * Counts intro renders; divided by 3 to pick the animation frame.
	 */
	private int animFrame = 0;

	/** 菜单滑动位置 */
	int slideX = 0;
	double ratio = 0.8;
	/**
	 * Half-gap of the opening windows: grows by 3 per step from 2, and at 91 or more the slide
	 * moves to modeMenu, which takes 30 steps (2+3*30=92).
	 */
	int slideY = 2;

	/**
	 * Read with one random index whose bound is imageNames.length - 1, giving caption, image path
	 * and request target, so intros and urls need at least as many entries as imageNames.
	 */
	static String[] intros;
	static String[] imageNames;
	static String[] urls;
	static ExitLinks instance = null;
	private static int frameCount = 0;
	private int cursor;
	/**
	 * Target passed to platformRequest when the detail view is confirmed; copied from urls.
	 */
	private String pendingName = "";
	Image detailImage = null;
	boolean showingDetail = false;
	/**
	 * Wrapped text shared by the intro and the detail view, both moved by scrollY.
	 */
	String[] lines;
	/**
	 * Y of the first text line: starts at the screen height and moves up one pixel per step.
	 */
	int scrollY;
	boolean ready = false;
	/**
	 * True while the empty-slot notice shows on page 1; moves and back do nothing until confirm
	 * clears it.
	 */
	boolean archiveEmpty = false;

	public ExitLinks() {
	}

	/**
	 * Creates the shared instance on the first call; later calls return it and ignore their
	 * argument.
	 */
	public static ExitLinks getInstance(GameCanvas game) {
		if(instance == null) {
			instance = new ExitLinks(game);
		}
		return instance;
	}

	private ExitLinks(GameCanvas game) {
		this.game = game;
		bgImage = DrawUtil.loadImageIfNull(bgImage, "/UIbg.png");
	}

	/**
	 * Moves the text up one pixel per call and restarts it at the bottom once the block has passed
	 * the 60-pixel header band. Lines are drawn font height plus 3 apart, so with a 12-pixel font
	 * and 10 lines it restarts when scrollY drops below -90.
	 */
	private void updateScroll() {
		scrollY--;
		int h = GameCanvas.font.getHeight();
		if(scrollY < 60 - (h+3)*lines.length) {
			scrollY = game.getHeight();
		}
	}

	/**
	 * Prepares the page named by page before resume() sets inSubmenu; pages 5 and 6 stop the game
	 * instead of showing a page.
	 */
	private void loadSubmenu() {
		switch(page) {
		case 0:/* 开始游戏 */ {
				scrollY = game.getHeight();
				introOffset = 0;
				bgImage = null;
				manAnim = new Animation("/mans/mainman.ani");
				taijieImage = DrawUtil.loadImageIfNull(taijieImage, "/taijie.png");
				lightImage = DrawUtil.loadImageIfNull(lightImage, "/light.png");
				String value = game.readText("/intro");
				/* 去掉首字符 */
				String text = value.substring(1, value.length());
				// Wrapped to the width minus 10, which matches the x of 5 used when the lines are
				// drawn.
				lines = DrawUtil.wrapText(text, game.getWidth()-10);
				animFrame = 0;
				introVisible = true;
				break;
			}

		case 1:/* 读取记录 */ {
				items = null;
				// Three slots, matching the 0..2 cursor wrap in resume().
				items = new String[3];
				items[0] = game.timeLabels[0];
				items[1] = game.timeLabels[1];
				items[2] = game.timeLabels[2];
				break;
			}

		case 2:/* 音效设置 */							   
			// Starts from GameMain.paused; changes take effect only on confirm.
			soundOn = GameMain.paused;
			break;

		case 3:/* 帮助 */ {
				String value = game.readText("/help");
				String text = value.substring(1, value.length());
				items = DrawUtil.wrapText(text, game.screenWidth-40);
				break;
			}

		case 4:/* 关于 */ {
				items = DrawUtil.wrapText(game.aboutText, game.screenWidth-40);
				break;
			}

		case 5:/* 退出 */			
			game.stop();
			break;

		case 6:/* 游戏大厅 */		
			// Each call has its own try, so the platform request is still made when stopping
			// throws.
			try {
				game.stop();
			}
			catch (Exception e) {
			}
			try {
				game.midlet.platformRequest(GameCanvas.url);
			}
			catch (ConnectionNotFoundException microException) {
			}
			break;
		}
	}

	/**
	 * Resets the screen: mode -1 stops the slide and every image reference is dropped, so pause()
	 * has to reload them before the menu draws again.
	 */
	@Override
	public final void update() {
		cursor = 0;
		page = 0;
		mode = -1;
		items = null;
		menuTextImage = null;
		inSubmenu = false;

		menuBackground = null;
		exitImage = null;
		titleImage = null;
		titleAnim = null;
		windowImage = null;
		menuWindowImage = null;
		swordImage = null;
		taijieImage = null;
		lightImage = null;
		bgImage = null;
		manAnim = null;
	}

	/**
	 * The confirm group stops the game and requests pendingName, each in its own try, so a failing
	 * stop does not block the request.
	 */
	private void handleDetailKey() {
		switch(GameCanvas.stickyKeys) {
		case 16:
		case 32:
		case 4096:
			try {
				game.stop();
			}
			catch (Exception e1) {
			}
			try {
				game.midlet.platformRequest(pendingName);
			}
			catch (ConnectionNotFoundException microException) {
			}
			break;

		// Back either stops the game or, when the view was opened from the menu, returns to the
		// main menu; showExit then goes back to true.
		case 64:
			if(showExit) {
				try {
					game.stop();
				}
				catch (Exception e) {
				}
			}
			else {
				inSubmenu = false;
				showingDetail = false;
			}
			showExit = true;
			game.clearKeys();
			break;
		}
	}

	/**
	 * Checks the flags in a fixed order (detail view, intro, main menu, then submenu), so a view
	 * earlier in that order hides the later ones.
	 */
	@Override
	public final void render(Graphics g) {
		if(showingDetail) {
			int oldColor = g.getColor();
			g.setColor(0,0,0);
			g.fillRect(0,0, game.getWidth(), game.getHeight());
			g.setColor(255,255,255);
			int h = GameCanvas.font.getHeight();
			for(int i=0; i<lines.length; i++) {
				g.drawString(lines[i], 5, scrollY+(h+3)*i, 0);
			}
			// The header band and footer are painted after the text, so lines that scroll into
			// them are covered.
			g.setColor(0,0,0);
			g.fillRect(0,0,game.screenWidth,60);
			if(detailImage != null) {
				g.drawImage(detailImage, (game.screenWidth-detailImage.getWidth())/2, 0, 0);
			}
			g.fillRect(0,game.screenHeight-h,game.getWidth(),h);
			g.setColor(255,255,255);
			g.drawString("去看看", 0, game.screenHeight-h, 0);
			String value = "返回";
			if(showExit) {
				value = "退出";
			}
			g.drawString(value, game.screenWidth - GameCanvas.font.stringWidth(value), game.screenHeight - h, 0);
			g.setColor(oldColor);
		}
		else if(introVisible) {
			int oldColor = g.getColor();
			g.setColor(0,0,0);
			g.fillRect(0,0,game.getWidth(),game.getHeight());
			g.setColor(255,255,255);
			int h = GameCanvas.font.getHeight();
			for(int i=0; i<lines.length; i++) {
				g.drawString(lines[i], 5, scrollY+(h+3)*i, 0);
			}
			g.setColor(0,0,0);
			g.fillRect(0,0,game.getWidth(),60);
			if(taijieImage != null) {
				g.drawImage(taijieImage, introOffset, 0, 0);
				// The banner is drawn twice side by side to fill the gap left as introOffset moves
				// left; the black 5-pixel strips then frame it.
				g.drawImage(taijieImage, introOffset+taijieImage.getWidth(), 0, 0);
				g.fillRect(0,0,game.screenWidth,5);
				g.fillRect(0,0,5,taijieImage.getHeight());
				g.fillRect(0,taijieImage.getHeight()-5,game.screenWidth,5);
				g.fillRect(taijieImage.getWidth()-5, 0, 5, taijieImage.getHeight());
			}
			if(manAnim != null) {
				// Each frame is held for three renders: with a 4-frame sequence, animFrame 0..2
				// shows frame 0 and 12 wraps back to frame 0.
				manAnim.draw(g, 120, 100, 7, (animFrame++)/3%manAnim.getSequenceLength(7), false);
			}
			if(lightImage != null) {
				g.drawImage(lightImage, game.screenWidth-lightImage.getWidth(), 0, 0);
			}
			g.fillRect(0,game.screenHeight-h,game.getWidth(),h);
			g.setColor(255,255,255);
			g.drawString("跳过", game.screenWidth - GameCanvas.font.stringWidth("跳过"), game.screenHeight - h, 0);
			g.setColor(oldColor);
		}
		else if(!inSubmenu) {
			g.setColor(0,0,0);
			g.fillRect(0,0,game.screenWidth,game.screenHeight);
			if(menuBackground != null) {
				g.drawImage(menuBackground, 0, 0, 0);
			}
			switch(mode) {
			case modeIntro:/* 开场动画 */ {
					// The windows start near the middle and move apart as slideY grows: at slideY
					// 2 the left one is at x -11 and the right one at half the width plus 2.
					g.drawImage(menuWindowImage, -slideY-29+20, 0, 0);
					g.drawImage(menuWindowImage, game.screenWidth/2+slideY, 0, 0);
					break;
				}

			case modeMenu:/* 滑动动画 */ {
					g.drawImage(menuWindowImage, -100, 0, 0);
					g.drawImage(menuWindowImage, game.screenWidth-29, 0, 0);
					// The sword moves diagonally from (screenWidth+6, screenWidth+7) to its rest
					// at (6, 7) as slideX falls to 0.
					g.drawImage(swordImage, slideX+6, slideX+7, 0);
					g.drawImage(titleImage, 43, 37, 0);
					break;
				}

			case modeDone:/* 菜单选项 */ {
					g.drawImage(menuWindowImage, -100, 0, 0);
					g.drawImage(menuWindowImage, game.screenWidth-29, 0, 0);
					g.drawImage(swordImage, 6, 7, 0);
					g.drawImage(titleImage, 43, 37, 0);
					// menuTextImage is cut into rows of itemHeight, and page picks the row drawn
					// at y 255.
					DrawUtil.drawImageCell(g, menuTextImage, (game.screenWidth - textWidth)/2, 255, textWidth, itemHeight, page);
					if(GameCanvas.hasExitLinks) {
						g.drawImage(exitImage, game.screenWidth - exitImage.getWidth(), game.screenHeight - exitImage.getHeight(), 0);
					}
					break;
				}
			}
		}
		else {
			// update() or the intro may have dropped bgImage, so it is loaded again here.
			if(bgImage == null) {
				bgImage = DrawUtil.loadImageIfNull(bgImage, "/UIbg.png");
			}
			g.drawImage(bgImage, 0, 0, 0);
			DrawUtil.drawBevelBox(g, 0, 0, game.screenWidth, game.screenHeight, false, 2);
			switch(page) {
			case 1: { /* 读取记录 */
					DrawUtil.layoutButtons(items, g, cursor, 10, 10, game.screenWidth-20, game.screenHeight-20);
					GameMain.drawStatusBar(g, 0);
					if(archiveEmpty) {
						// The notice box is centred vertically with 5 pixels of padding above and
						// below the text.
						DrawUtil.drawBevelBox(g, 0, (game.screenHeight-(GameCanvas.fontHeight+10))/2, game.screenWidth, GameCanvas.fontHeight+10, true, 3);
						g.setColor(0);
						g.drawString("存档无", (game.screenWidth-GameCanvas.font.stringWidth("存档无"))/2, (game.screenHeight-GameCanvas.fontHeight)/2, 0);
					}
					break;
				}

			case 2: { /* 音效设置 */
					g.setColor(100,100,100);
					// offset centres a five-character box in half the screen; the box sits in the
					// left half when soundOn is true and in the right half otherwise.
					int offset = (game.screenWidth/2 - GameCanvas.cjkCharWidth*5)/2;
					g.fillRect((soundOn?0:game.screenWidth/2)+offset, (game.screenHeight/2-GameCanvas.fontHeight)/2-2, GameCanvas.cjkCharWidth*5, GameCanvas.fontHeight+4);
					if(cursor == 1) {
						g.fillRect((game.screenWidth/2 - GameCanvas.cjkCharWidth*4)/2, game.screenHeight/2-GameCanvas.fontHeight/2-2, GameCanvas.cjkCharWidth*4, GameCanvas.fontHeight+4);
					}
					g.setColor(0,0,0);
					g.drawString("音乐开", (game.screenWidth/2 - GameCanvas.cjkCharWidth*3)/2, (game.screenHeight/2-GameCanvas.fontHeight)/2, 0);
					g.drawString("音乐关", (game.screenWidth/2 - GameCanvas.cjkCharWidth*3)/2 + game.screenWidth/2, (game.screenHeight/2-GameCanvas.fontHeight)/2, 0);
					g.drawString("音量", (game.screenWidth/2 - GameCanvas.cjkCharWidth*2)/2, game.screenHeight/2-GameCanvas.fontHeight/2, 0);
					// Draws ten bars and fills the first step of them. Bar i starts at
					// x/2+10+2x*i, and its top rises by y*i as its height grows by y*i, so every
					// bottom sits at screenHeight-10. With width 240, x is 11 and bar i starts at
					// 15+22i.
					int step = volume/10;
					int x = (game.screenWidth-20)/20;
					int y = (game.screenHeight-20)/22;
					for(int i=0; i<10; i++) {
						if(i < step) {
							g.fillRect(x/2+10+x*i*2,game.screenHeight-20-y*i,x,y*i+10);
						}
						else {
							g.drawRect(x/2+10+x*i*2,game.screenHeight-20-y*i,x,y*i+10);
						}
					}
					GameMain.drawStatusBar(g, 0);
					break;
				}

			case 3: 
			case 4: /* 帮助/关于 */ {
					g.setColor(0);
					// The list may move the cursor, so its returned value is kept.
					cursor = DrawUtil.drawScrollList(game, g, items, cursor, 10, 10, game.screenWidth-20, game.screenHeight-20, false);
					GameMain.drawStatusBar(g, 1);
					break;
				}
			}
		}
	}

	/**
	 * Starts the opening slide at slideY 2 and loads the menu images. It copies the screen size
	 * into game.screenWidth and screenHeight for render.
	 */
	@Override
	public final void pause() {
		showingDetail = false;
		mode = modeIntro;
		page = 0;
		lastIndex = GameCanvas.hasUrl?itemCount:itemCount-1;
		--lastIndex;
		if(titleImage == null) {
			titleImage = DrawUtil.loadImageIfNull(titleImage, "/menu/title1.png");
		}
		if(swordImage == null) {
			swordImage = DrawUtil.loadImageIfNull(swordImage, "/menu/menusword.png");
		}
		menuTextImage = DrawUtil.loadImageIfNull(menuTextImage, "/menu/menutext.png");
		// The text image is split into itemCount equal rows, so a 210-pixel image gives 30-pixel
		// rows.
		itemHeight = menuTextImage.getHeight()/itemCount;
		textWidth = menuTextImage.getWidth();
		menuWindowImage = DrawUtil.loadImageIfNull(menuWindowImage, "/menu/menuwind.png");
		menuBackground = DrawUtil.loadImageIfNull(menuBackground, "/menu/menubg.png");
		if(GameCanvas.hasExitLinks) {
			exitImage = DrawUtil.loadImageIfNull(exitImage, "/tg.png");
		}
		game.screenWidth = game.getWidth();
		game.screenHeight = game.getHeight();
		slideY = 2;
	}

	@Override
	public final void resume() {
		frameCount++;
		if(GameCanvas.stickyKeys != 0) {
			if(showingDetail) {
				handleDetailKey();
			}
			else if(introVisible) {
				switch(GameCanvas.stickyKeys) {
				// Back leaves the intro: nextScreen becomes 0 and update() resets this screen.
				case 64:
					GameCanvas.nextScreen = 0;
					introVisible = false;
					update();
					break;
				}
			}
			else if(!inSubmenu) {
				// Confirm during the slide jumps to modeDone, whose render uses fixed final
				// positions, so slideX need not reach 0.
				if(mode != modeDone) {
					switch (GameCanvas.stickyKeys) {
					case 16:
					case 32:
					case 4096:
						mode = modeDone;
						break;
					} // switch

				}
				else {
					switch(GameCanvas.stickyKeys) {
					case 1:
					case 4:
					case 512:
					case 2048:
						/* 光标-- */
						--page;
						if(page < 0) {
							page = lastIndex;
						}
						break;

					case 2:
					case 8:
					case 8192:
					case 32768:
						/* 光标++ */
						++page;
						if(page > lastIndex) {
							page = 0;
						}
						break;

					case 16:
					case 32:
					case 4096:
					/* 进入子菜单 */
						loadSubmenu();
						// For page 0 introVisible is also set, and that branch comes before this
						// one in render and resume.
						inSubmenu = true;
						break;

					case 64:/* 进入广告模式 */
						if(GameCanvas.hasExitLinks) {
							int i = DrawUtil.randomUpTo(imageNames.length - 1);
							scrollY = game.getHeight();
							detailImage = DrawUtil.loadImageIfNull(null, imageNames[i]);
							pendingName = urls[i];
							String value = intros[i];
							lines = DrawUtil.wrapText(value, game.getWidth()-20);
							showingDetail = true;
							// With showExit false, back returns to this menu instead of stopping
							// the game.
							showExit = false;
						}
						break;
					}
				}
				// Every main-menu key is consumed here, even one no case handles.
				game.clearKeys();
			}
			else if(page == 1 || page == 3 || page == 4) {
				switch(GameCanvas.stickyKeys) {
				case 1:
				case 4:
				case 512:
				case 2048:
					if(!archiveEmpty) {
						--cursor;
						if(page == 1) {
							// Page 1 wraps the cursor over its three slots; on pages 3 and 4
							// render takes the cursor back from drawScrollList.
							if(cursor < 0) {
								cursor = 2;
							}
						}
						game.clearKeys();
					}
					break;

				case 2:
				case 8:
				case 8192:
				case 32768:
					if(!archiveEmpty) {
						cursor++;
						if(page == 1) {
							if(cursor > 2) {
								cursor = 0;
							}
						}
						game.clearKeys();
					}
					break;

				case 16:
				case 32:
				case 4096:
					if(page == 1) {
						// A slot whose label ends with 空 toggles the notice instead of loading.
						// Since the cursor cannot move meanwhile, a second confirm clears it;
						// other slots set nextScreen 0 and pass the slot index in stateCode.
						if(items[cursor].endsWith("空")) {
							archiveEmpty = !archiveEmpty;
							game.clearKeys();
							break;
						}
						else {
							GameCanvas.nextScreen = 0;
							GameCanvas.stateCode = cursor;
						}
					}
					game.clearKeys();
					break;

				case 64:/* 返回 */
					if(!archiveEmpty) {
						inSubmenu = false;
						items = null;
						cursor = 0;
						game.clearKeys();
					}
					break;

				default:
					game.clearKeys();
					break;
				}
			}
			else {
				// Cursor 0 is the music line and 1 the volume line; values out of range are
				// corrected later in this same call.
				if(page == 2) {
					switch(GameCanvas.stickyKeys) {
					case 1:
					case 512:
						--cursor;
						break;

					case 2:
					case 32768:
						++cursor;
						break;

					case 4:
					case 2048:
						if(cursor == 0) {/* 更改音乐设置 */
							if(soundOn) {
								soundOn = false;
							}
							else {
								soundOn = true;
							}
						}
						else {
							volume -= 10;
						}
						break;

					case 8:
					case 8192:
						if(cursor == 0) {
							if(soundOn) {
								soundOn = false;
							}
							else {
								soundOn = true;
							}
						}
						else {
							volume += 10;
						}
						break;

					case 16:
					case 32:
					case 4096:
						// Confirm sets the volume and restarts music with 0 when on or -1 when
						// off.
						GameMain.music.setVolume(volume);
						if(soundOn) {
							GameMain.music.play((byte) 0, -1);
						}
						else {
							GameMain.music.play((byte) -1, -1);
						}
						inSubmenu = false;
						items = null;
						break;

					// Back leaves without applying, but volume keeps the edited value.
					case 64:
						inSubmenu = false;
						items = null;
						break;
					}
				}
				game.clearKeys();
			}
		}
		// Animation steps after input on every call, whether a key was pending or not.
		if(showingDetail) {
			updateScroll();
		}
		else if(introVisible) {
			updateScroll();
			introOffset -= 2;
			if(introOffset < -game.screenWidth) {
				introOffset = 0;
			}
		}
		else {
			/* 处理动画位置 */
			switch (mode) {
			case modeIntro: {
					slideY += 3;
					if(slideY >= 91) {
						mode = modeMenu;
						slideX = game.screenWidth;
					}
					break;
				}

			case modeMenu: {
					slideX -= 20;
					if (slideX <= 0) {
						slideX = 0;
						mode = modeDone;
					}
					break;
				}
			}
			// Cursor wraps between 0 and 1, and volume is held to 0..100, so 100 plus 10 stays
			// 100.
			if(inSubmenu && page == 2) { /* 音效设置 */
				if(cursor < 0) {
					cursor = 1;
				}
				else if(cursor > 1) {
					cursor = 0;
				}
				if(volume < 0) {
					volume = 0;
				}
				else if(volume > 100) {
					volume = 100;
				}
			}
		}
	}
}
