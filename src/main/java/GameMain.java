/*
 * Runs the main play screen as a single instance. pause parses the text config files, loads tables
 * and art, builds the hero, and then either loads a save or starts a new game on the scene named
 * in init.txt. After that, resume handles one key and advances one tick, and render draws whatever
 * screenState selects. In world state 1, updateWorld moves the hero and camera, runs monster AI
 * and loot pickup, and searches the map's tasks, whose ActionCommand lists resume executes one
 * opcode per tick. Most opcodes push a temporary state (talk, pan, scripted moves, menus,
 * transitions, fade) onto the five-slot stateStack, and that state pops itself when finished. The
 * map is drawn from an off-screen ring buffer that is redrawn one tile row or column at a time as
 * the camera scrolls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * Singleton game screen. It owns the world (map, hero, actors, monsters, loot), runs the per-tick
 * logic in resume and draws in render. screenState picks what both do, and pushState/popState nest
 * temporary states such as dialogue, menus and scripted moves on top of the world state 1.
 */
public final class GameMain implements Drawable {
    /**
     * Set in pause to fontHeight + 2, with 20 as the floor. For example, a 16 px font gives 20 and
     * a 22 px font gives 24.
     */
    static int lineHeight2;
    /**
     * Loading-screen tips parsed by pause from /option/hintTxt.txt. Opcode 0 wraps one chosen at
     * random into hintLines for the state 13 screen.
     */
    static String[] hintTexts;
    /**
     * HUD images held statically, so every instance shares them. loadImages fills only those still
     * null, and update releases instance fields only, so these stay loaded across a rebuilt
     * GameMain.
     */
    static Image goldImage;
    static Image jiao1Image;
    static Image jiao2Image;
    static Image jiao3Image;
    static Image arrowImage;
    static Image smallNumImage;
    static Image talkImage;
    /**
     * Pointer beside the selected entry of the choice menu (state 8). Sequence 0 steps through
     * three frames, one every three ticks.
     */
    static Animation pointAni;
    /**
     * Prompt arrow drawn while showArrow is set. It alternates between two frames every five
     * ticks, centred at the bottom edge in the world and at the right of the talk box.
     */
    static Animation anniuAni;
    /**
     * Sheet that drawStatusBar cuts into fixed source rectangles for the corner icons.
     */
    static Image pageImage;
    /**
     * Strip of 24 x 7 label cells picked by index. The HUD uses cells 0 to 5, cell 2 also appears
     * above the hero for bonus values, and cell 3 appears in the target panel.
     */
    static Image expImage;
    /**
     * The live GameMain. getInstance creates it on first use and update clears it.
     */
    static GameMain instance = null;
    /**
     * Stored by the constructor. The layout code reads its cached screenWidth and screenHeight
     * rather than asking the canvas each time.
     */
    static GameCanvas canvas = null;
    /**
     * Current mode for both render and resume: 1 world, 4 talk text, 5 camera pan, 6 scripted
     * moves, 7 bagMenu, 8 choice menu, 9 stripe transition, 10 game menu, 11 fade, 12 shopMenu, 13
     * loading screen. It stays -1 until pause sets 13 and then 1.
     */
    static byte screenState = -1;
    /**
     * Saved states for pushState/popState, with 0 marking an empty slot. Pushes fill the lowest
     * empty slot and pops take the highest filled one, so nesting works like a stack up to five
     * deep.
     */
    static int[] stateStack = new int[5];
    static boolean enabled = true;
    /**
     * Used by resetState, which switches playback to track 0 when track 1 is the current one.
     */
    static MusicPlayer music = null;
    static boolean paused = false;
    static Vector reserved = new Vector();
    /**
     * Id of the loaded map, used to build /maps/<id>.map. It is set from init.txt, by enterMap and
     * by saves, and is logged with each collected kind 0 drop.
     */
    static int currentScene = 1;
    static int reservedCount = 0;
    static int counter = 0;
    /**
     * Player money. earnGold and loseGold change it, purchase reward 3 adds 3000, and opcode 39
     * puts it back to 2000.
     */
    static int gold = 2000;
    /**
     * Global tick count driving all looping animations as frameCounter / n % length. resume adds 1
     * per tick that no dialog blocks and resets it to 0 once it passes 1000.
     */
    static int frameCounter = 0;
    static final int iconSize = 16;

    /**
     * Number of characters of wrapLines[textLineIndex] revealed so far by the typewriter in state
     * 4.
     */
    int textCharIndex;
    /**
     * Player character built in pause. Scripts address it as typeId 0. Throughout this class its
     * originY is the horizontal position and originX the vertical one.
     */
    Player2 hero;
    /**
     * Name shown above the talk box, taken from SharedData.items[speakerId].key. An empty name
     * hides the name box.
     */
    String speakerName;
    /**
     * typeId of the talking actor, with 0 for the hero. It indexes SharedData.items and decides
     * the sides: a non-zero speaker has its name on the left and portrait on the right, and the
     * hero the reverse.
     */
    int speakerId;
    /**
     * Portrait loaded from /head/<value>.png for the speaker. It is null when the speaker's
     * SharedData entry has an empty value.
     */
    Image headImage;
    /**
     * Index in wrapLines of the line currently being typed out.
     */
    int textLineIndex;
    /**
     * Picture drawn centred on black instead of the world while showSpeakBg is set. Opcode 5 loads
     * it from /speakbg/.
     */
    Image speakBgImage;
    /**
     * Written by opcode 5: argG when that is 2 or 3, otherwise -1.
     */
    int talkMode;
    /**
     * When true, renderWorld draws only a black screen and speakBgImage, skipping the map, actors
     * and HUD.
     */
    boolean showSpeakBg;
    /**
     * Loading-bar fill from 0 to 100, changed through setProgress and drawn in state 13.
     */
    int progressValue;
    /**
     * Tip lines drawn under the loading bar in state 13. They are wrapped to the canvas width
     * minus 10.
     */
    String[] hintLines;
    /**
     * Labels and task ids of the state 8 choice menu, set together by opcode 12. Choosing entry i
     * runs selectTask(menuIds[i]).
     */
    String[] menuItems;
    int[] menuIds;
    /**
     * True while the top slide-in banner is showing msgQueue entries. render clears it once the
     * queue is empty.
     */
    boolean messageOpen;
    /**
     * True while the centred dialog shows hintQueue boxes. While it is set, resume skips the whole
     * tick, so the world freezes until a key empties the queue.
     */
    boolean dialogOpen;
    /**
     * True while the bottom scrolling text box shows scrollLines.
     */
    boolean scrollOpen;
    String bubbleText;
    /**
     * True while the one-line bottom ticker shows bubbleText.
     */
    boolean bubbleOpen;
    /**
     * Digit and text sprites for floating damage values. pause loads them and update releases
     * them.
     */
    Image hurtNumImage;
    Image hurtEngImage;
    Image uiBarImage;
    /**
     * Ground shadows. Monsters use the sequence in unitDef.shadowIndex (-1 for none) and NPCs use
     * sequence 0.
     */
    Animation shadowAni;
    Image avatarImage;
    /**
     * Emote icons drawn 30 px above an actor. Actor.layer picks the sequence, and -1 draws
     * nothing.
     */
    Animation motionAni;
    Animation fountAni;
    Animation fightUiAni;
    Animation appearAni;
    Animation glowAni;
    Animation boxAni;
    Animation behitAni;
    Animation fadongAni;
    Animation mbehitAni;
    Animation upAni;
    Animation sshAni;
    Image bloodImage;
    Image delayImage;
    /**
     * Wrap point of the ring buffer, in tiles. Buffer column tileOffsetX holds the view's leftmost
     * map column and row tileOffsetY its top map row, and both start at 0 after fillTiles.
     */
    int tileOffsetX;
    int tileOffsetY;
    /**
     * Wall-clock time taken when pause finishes loading the animations.
     */
    long startTime = 0L;
    long lastTime = 0L;
    int cursorLimit = 3;
    int menuSize = 4;
    /**
     * Tile layers and tile properties of the current scene. Its layers are indexed
     * [layer][column][row].
     */
    TileMap map = new TileMap();
    /**
     * Sprite cache. Every collision and hit test fetches the current frame's box through
     * getSprite(spriteId, kind).
     */
    SpriteCache spriteBank = new SpriteCache(this);
    /**
     * Runs spells and projectiles. Monsters start casts through startAction, and updateWorld calls
     * updateActors while unitList or skillQueue holds anything.
     */
    ActorUpdater projectiles = new ActorUpdater(this);
    /**
     * Shared countdown. In state 4 it paces the typewriter (one character per 3 ticks), and for
     * the top banner it counts the frames a message holds (reset to 4).
     */
    int textDelay = 3;
    /**
     * Camera centre in map pixels. loadMap sets it from the hero, and each scroll method moves it
     * by its step and undoes the move when the step would leave the map.
     */
    int cameraX = -1;
    int cameraY = -1;
    /**
     * Set when a hero strike lands on a monster. While it is set, updateWorld holds hero.update
     * until hoverTimer drops to 2.
     */
    boolean hitFlag = false;
    /**
     * Text queued as a banner after enterMap when its showPending argument is true and this is not
     * null.
     */
    String pendingMessage = null;
    SharedData sharedData = null;
    /**
     * NPC actors of the scene. Scripts find them by typeId, taking the first match, and typeId 0
     * always means the hero rather than an entry here.
     */
    Vector actors = new Vector();
    /**
     * Enemy instances of the scene. renderWorld links a drawn kind 0 sprite back to its Enemy
     * through findPartner(typeId).
     */
    Vector monsters = new Vector();
    /**
     * Extra animated actors drawn in the y-sorted pass; enterMap and resetState empty them.
     */
    Vector floatTexts = new Vector(3);
    /**
     * CombatUnit lists worked by projectiles. unitList is also drawn after the top tile layer.
     */
    Vector skillQueue = new Vector(5);
    Vector unitList = new Vector(5);
    Vector tempList = new Vector(5);
    /**
     * Ground drops as Effect objects. Kind 0 is picked up with keys 16 or 4096, and kinds 1 and 2
     * are pulled toward the hero, with kind 2 paying spriteId as gold.
     */
    Vector loot = new Vector();
    /**
     * One {currentScene, lifetime} pair for each kind 0 drop the hero collected.
     */
    Vector rewardLog = new Vector(5);
    /**
     * int[] rows keyed on their first three values. Opcode 30 merges rows in, updating value 3,
     * and opcode 31 removes all rows whose first value is argA.
     */
    Vector scheduleList = new Vector(5);
    /**
     * Timed animations spawned by opcode 43. updateWorld ticks each one and drops it when its
     * repeatCount reaches 0.
     */
    Vector effects = new Vector(5);
    // pairs of {tracked monster id, kill count}
    int[][] blockedTiles = {{-1, 0}};
    /**
     * Given the map id at the end of loadMap, after the tile buffer is ready.
     */
    MapLoader mapRenderer = new MapLoader(this);
    /**
     * Counters zones. count and radius are the zone's left and top and flags and mode its width
     * and height. scale is the facing the hero needs (4 for any) and page the request id of the
     * type 1 task it triggers.
     */
    Vector traps = new Vector();
    /**
     * Each task is a Vector: element 0 is its type, 1 its request id (actor typeId, zone page or
     * trigger number) and 2 its own id. Element 3 is an int for types 0 and 1 and an int[]
     * condition for type 2, and commands follow from index 4.
     */
    Vector tasks = new Vector();
    /**
     * Task whose commands are running. resume takes one command from cmdIndex whenever currentCmd
     * is free and clears this after the last one.
     */
    Vector pendingPath = null;
    /**
     * Task found this tick by a trap zone or a faced actor. If its element 3 is 0 it runs at once;
     * otherwise it waits for keys 16 or 4096.
     */
    Vector pendingTarget = null;
    /**
     * Distinct {argC, argA} pairs added by opcode 7 and removed by opcode 25. A new game empties
     * the list.
     */
    Vector pendingPos = new Vector();
    /**
     * values arrays stored by opcode 23. Two entries are equal when their first three ints match,
     * so that triple is the key.
     */
    Vector visitedList = new Vector();
    /**
     * Command being executed. Most opcodes clear it in the same tick, but 8, 10, 27 and 29 keep it
     * so their state can read it, which also blocks the next command from being fetched.
     */
    ActionCommand currentCmd = null;
    /**
     * Index of the next command in pendingPath. clearPath resets it to 4, the first slot after the
     * task's four header elements.
     */
    int cmdIndex = 4;
    /**
     * Set after opcode 0 so renderWorld draws nothing. setupScrollMode clears it when the
     * following transition starts.
     */
    boolean hideWorld = false;
    public boolean active = true;
    /**
     * Countdown started by opcode 35 and shown top right. renderWorld lowers bonusCount once per
     * drawn frame, and at 0 findNextAction runs the type 2 request 3 task once.
     */
    boolean bonusActive = false;
    int bonusCount = 0;
    /**
     * Draws the prompt arrow. updateWorld clears it whenever no task target is near, and the talk
     * box sets it when a page is fully typed.
     */
    boolean showArrow = false;
    /**
     * typeId of the actor the camera follows in state 6 (0 for the hero), or -1. Opcode 10 sets
     * it.
     */
    int followIndex = -1;
    /**
     * Selected row of the state 8 choice menu; it wraps at both ends.
     */
    int menuIndex = 0;
    /**
     * Strings for the top sliding banner, shown oldest first one at a time.
     */
    Vector msgQueue = new Vector();
    int msgOffset = 0;
    /**
     * String[] boxes for the centred modal dialog. Each key press drops the front box.
     */
    Vector hintQueue = new Vector();
    /**
     * Wrapped text of the bottom scroll box. Setting it null closes the box on the next frame.
     */
    String[] scrollLines = null;
    int scrollSpeed = 0;
    int scrollOffset = 0;
    int scrollY = 0;
    /**
     * Bubble geometry. bubbleOffset is how far the box has risen from the bottom, bubbleX is the
     * text's left edge moving bubbleSpeed px per frame, and bubbleWidth is the text width.
     */
    int bubbleOffset = 0;
    int bubbleWidth = 0;
    int bubbleSpeed = 0;
    int bubbleX = 0;
    /**
     * Talk text wrapped to the screen width minus 24. A null result makes startTalk pop state 4 at
     * once.
     */
    String[] wrapLines = null;
    /**
     * First wrapped line visible in the talk box. At most textLines (2) lines show at a time.
     */
    int textStartLine = 0;
    int textLines = 2;
    int charSpacing = GameCanvas.cjkCharWidth;
    int lineHeight = GameCanvas.fontHeight;
    /**
     * Transition pattern from 0 to 9, chosen by opcode 19's argA and read by updateMoveMode and
     * render.
     */
    int phase = 0;
    /**
     * Transition geometry. For patterns 0 to 5, stripeSize is the growing or shrinking block size
     * and stripeStep the spacing between blocks; stripeCols and stripeRows count the blocks needed
     * to cover the screen.
     */
    int stripeSize = 40;
    int stripeCols = 0;
    int stripeRows = 0;
    /**
     * Per-column bar widths for patterns 6 to 9, sized to stripeCols.
     */
    int[] stripeWidths = null;
    int stripeStep = 10;
    int defaultStep = 10;
    /**
     * Talk box opening stage. Values 0, 1 and 2 draw the box at a quarter, half and three quarters
     * of full size, and from 3 on it is drawn full.
     */
    int talkStep = 0;
    /**
     * glowAni sequence and frame drawn in place of hidden actors during the state 11 fade.
     */
    int animStep = 0;
    int animFrame = 0;
    /**
     * Panel run by state 7. It is created by opcode 11 and dropped once its key handling leaves
     * state 7.
     */
    EquipmentShopMenu bagMenu = null;
    Image uiBgImage = null;
    /**
     * Panel run by state 12. resume drops it once key handling leaves that state.
     */
    LevelTable shopMenu = null;
    /**
     * Game menu of state 10, created on the first press of key 32 in the world and reused while it
     * exists.
     */
    GameMenu menu = null;
    public final int maxSkillLevel;
    /**
     * Set by opcode 39 when the game restarts from level 1.
     */
    boolean gameOver;
    int spareX;
    int spareY;
    /**
     * Map tiles that the view covers: a screen's worth, rounded up, or the whole map when it is
     * less than two tiles larger than the screen.
     */
    int viewCols;
    int viewRows;
    /**
     * Top-left of the visible map area in map pixels, recomputed from the camera by clampCamera.
     */
    int viewX;
    int viewY;
    /**
     * Size of the ring buffer in tiles. loadMap always makes it one tile more than the view each
     * way.
     */
    int tileCols;
    int tileRows;
    /**
     * Screen position of the buffer's top-left corner. It moves by the scroll step and jumps by
     * one tile whenever a new row or column is drawn into the buffer.
     */
    int offsetX;
    int offsetY;
    /**
     * Off-screen map picture used as a ring buffer, created on the first loadMap only.
     */
    Image mapImage;
    /**
     * Graphics on mapImage, taken only while tiles are being drawn and set back to null
     * afterwards.
     */
    Graphics tileBuffer;
    /**
     * Map tile shown at the buffer's logical top-left, at wrap point (tileOffsetX, tileOffsetY).
     */
    int firstTileX;
    int firstTileY;
    /**
     * Hero attack box in screen pixels and its lifetime. It is taken from the sprite with an
     * 8-tick life, and monsters are tested against it once, when hoverTimer is 6.
     */
    Bounds hoverRect;
    int hoverTimer;
    /**
     * Screen shake strength from opcode 41, with -1 for off. Each frame adds -2 x shakeAmount +
     * randomUpTo(4 x shakeAmount) to the draw offsets shakeX and shakeY, which are reset after
     * drawing.
     */
    int shakeAmount;
    int shakeX;
    int shakeY;
    /**
     * During the state 11 fade: true in the first phase, which moves the actors, and false in the
     * second, which shows them again.
     */
    boolean pendingLoad;
    int spareA;
    int spareB;
    /**
     * Ticks the hero has spent in animation group 0. It drives regeneration and resets as soon as
     * the hero leaves the group.
     */
    int idleTicks;
    /**
     * HP gained per regeneration step. Mana regeneration uses half of it.
     */
    int goldStep;
    /**
     * Drawn once as "+goldDelta" beside the HP bar and then reset to 0.
     */
    int goldDelta;
    boolean goldBonusOn;
    boolean expBonusOn;
    /**
     * Makes the world prompt arrow draw at the centre instead of the right edge. updateWorld sets
     * it each tick a target is near, and renderWorld clears it after drawing.
     */
    boolean arrowCentered;
    /**
     * Set by the death message. Dismissing that dialog sets GameCanvas.nextScreen to 1.
     */
    boolean noMoney;

    /**
     * Only reached through getInstance. Caches the canvas size in screenWidth/screenHeight, which
     * the layout code reads instead of asking the canvas; pause refreshes both.
     */
    private GameMain(GameCanvas gameCanvas) {
        maxSkillLevel = 9;
        gameOver = false;
        spareX = -1;
        spareY = -1;
        viewCols = -1;
        viewRows = -1;
        viewX = -1;
        viewY = -1;
        tileCols = -1;
        tileRows = -1;
        offsetX = -1;
        offsetY = -1;
        mapImage = null;
        tileBuffer = null;
        firstTileX = -1;
        firstTileY = -1;
        hoverRect = null;
        hoverTimer = 0;
        shakeAmount = -1;
        shakeX = 0;
        shakeY = 0;
        pendingLoad = false;
        spareA = 0;
        spareB = 0;
        idleTicks = 0;
        goldStep = 2;
        goldDelta = 0;
        goldBonusOn = false;
        expBonusOn = false;
        arrowCentered = false;
        noMoney = false;
        GameMain.canvas = gameCanvas;
        GameMain.canvas.screenWidth = GameMain.canvas.getWidth();
        GameMain.canvas.screenHeight = GameMain.canvas.getHeight();
    }

    /**
     * State 6 tick for opcode 9. Every actor flagged by startMoves walks toward its stored target
     * (actionTimer, tileX) and, on arrival, stops and idles facing tileY. If followIndex names an
     * actor, the camera scrolls by the distance that actor moved this tick, on one axis only: the
     * first of left, right, up, down with a difference. The state pops once neither the hero nor
     * any NPC is still moving.
     */
    private void updateMoves() {
        int startX;
        int startY;
        // Record the followed actor's position before moving; originY is the x value.
        if (followIndex != -1) {
            Actor a = findEntity(followIndex);
            startX = a.originY;
            startY = a.originX;
        } else {
            startY = 0;
            startX = 0;
        }
        if (hero.isAttacking) {
            // followPath returns true once the stored target is reached. The hero is then stopped,
            // its target fields are cleared and it idles facing the direction kept in tileY.
            if (hero.followPath(hero.actionTimer, hero.tileX, true)) {
                hero.isAttacking = false;
                hero.actionTimer = 0;
                hero.tileX = 0;
                hero.playFrame(hero.tileY, 0, -1);
            } else {
                hero.update();
            }
        }
        int size = actors.size();
        for (int i = 0; i < size; i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.isAttacking) {
                if (a.followPath(a.actionTimer, a.tileX, true)) {
                    a.isAttacking = false;
                    a.actionTimer = 0;
                    a.tileX = 0;
                    a.playFrame(a.tileY, 0, -1);
                } else {
                    a.update();
                }
            }
        }
        // Example: the followed actor walked from x 100 to x 96, so startX - endX = 4 and
        // moveCamera(2, 4) scrolls left by 4. A diagonal step only pans horizontally that tick.
        if (followIndex != -1) {
            Actor a = findEntity(followIndex);
            int endX = a.originY;
            int endY = a.originX;
            if (startX - endX > 0) {
                moveCamera(2, startX - endX);
            } else if (startX - endX < 0) {
                moveCamera(3, endX - startX);
            } else if (startY - endY > 0) {
                moveCamera(0, startY - endY);
            } else if (startY - endY < 0) {
                moveCamera(1, endY - startY);
            }
        }
        // done becomes false if any NPC still has isAttacking set. The hero is checked separately
        // below.
        boolean done = true;
        for (int i = 0; i < size; i++) {
            done = ((Actor) actors.elementAt(i)).isAttacking ? false : done;
        }
        // Return to the state that pushed 6 and stop following. The next command may already have
        // been fetched, but it executes only once state 1 is back.
        if (!hero.isAttacking && done) {
            popState();
            followIndex = -1;
        }
    }

    /**
     * State 11 tick for opcode 27, in two passes. frameCounter is advanced here as well as in
     * resume, so it moves 2 per tick, and animFrame = frameCounter / 3 % 7 cannot skip the 3-wide
     * window where it is 6. Each time frame 6 is reached, the first pass (pendingLoad) moves each
     * listed actor and switches glowAni to sequence 1. The second pass shows the actors again and
     * ends the state.
     */
    private void updateTimedEffects() {
        animFrame = frameCounter++ / 3 % 7;
        if (animFrame == 6) {
            animFrame = 0;
            if (pendingLoad) {
                int size = actors.size();
                // Rows are {typeId or 0 for the hero, x, y, facing}. Only the first NPC with the
                // typeId is moved, and its scripted move is cancelled.
                for (int i = 0; i < currentCmd.table.length; i++) {
                    int[] row = currentCmd.table[i];
                    if (row[0] != 0) {
                        for (int j = 0; j < size; j++) {
                            if (((Actor) actors.elementAt(j)).typeId == row[0]) {
                                ((Actor) actors.elementAt(j)).isAttacking = false;
                                ((Actor) actors.elementAt(j)).originY = row[1];
                                ((Actor) actors.elementAt(j)).originX = row[2];
                                ((Actor) actors.elementAt(j)).playFrame(row[3], 0, -1);
                                break;
                            }
                        }
                    } else {
                        hero.originY = row[1];
                        hero.originX = row[2];
                        hero.playFrame(row[3], 0, -1);
                    }
                }
                // Switch the glow to sequence 1 for the second half of the fade.
                animStep = 1;
                pendingLoad = false;
            } else {
                int size = actors.size();
                // Show the hidden actors and clear isSelected, which had kept the hero's overlays
                // from drawing during the fade.
                for (int i = 0; i < currentCmd.table.length; i++) {
                    int[] row = currentCmd.table[i];
                    if (row[0] != 0) {
                        for (int j = 0; j < size; j++) {
                            if (((Actor) actors.elementAt(j)).typeId == row[0]) {
                                ((Actor) actors.elementAt(j)).visible = true;
                                ((Actor) actors.elementAt(j)).isSelected = false;
                                break;
                            }
                        }
                    } else {
                        hero.visible = true;
                        hero.isSelected = false;
                    }
                }
                // The fade kept currentCmd alive so this method could read its table. Clearing it
                // lets resume fetch the next command.
                currentCmd = null;
                popState();
            }
        }
    }

    /**
     * Opcode 43: one effect per table row. Columns 0 to 5 go to the AnimatedActor constructor,
     * column 6 is its repeat count (updateWorld drops the effect when it reaches 0) and column 7
     * equal to 1 sets clampAtEnd.
     */
    private void spawnEffects() {
        for (int i = 0; i < currentCmd.table.length; i++) {
            int[] row = currentCmd.table[i];
            AnimatedActor a = new AnimatedActor(this, (byte) row[2], row[0], row[3], row[4], 0, row[5], (byte) 4, row[1]);
            a.repeatCount = row[6];
            if (row[7] == 1) {
                a.clampAtEnd = true;
            }
            effects.addElement(a);
        }
    }

    /**
     * Opcode 44: removes only the first effect whose typeId equals argA and does nothing when none
     * matches.
     */
    private void removeEffect() {
        if (!effects.isEmpty()) {
            for (int i = 0; i < effects.size(); i++) {
                if (((AnimatedActor) effects.elementAt(i)).typeId == currentCmd.argA) {
                    effects.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Opcode 33: starts counting kills of monster id argA. renderWorld adds one when a monster
     * with that typeIndex finishes dying, and a type 2 request 2 task fires once the count
     * reaches its threshold (see findNextAction). Adding an id that is already tracked keeps its
     * count.
     */
    private void addBlockedTile() {
        for (int i = 0; i < blockedTiles.length; i++) {
            if (blockedTiles[i][0] == currentCmd.argA) {
                return;
            }
        }
        // Reuse a slot freed by removeBlockedTile before growing the table.
        for (int i = 0; i < blockedTiles.length; i++) {
            if (blockedTiles[i][0] == -1) {
                blockedTiles[i][0] = currentCmd.argA;
                return;
            }
        }
        // No free slot is left, so append a new row for argA with count 0.
        int[] row = {currentCmd.argA, 0};
        blockedTiles = DrawUtil.appendRow(blockedTiles, row);
    }

    /**
     * Opcode 34: stops tracking argA and drops its count, so a later opcode 33 for the same id
     * starts again from 0. Only the first matching row is freed.
     */
    private void removeBlockedTile() {
        for (int i = 0; i < blockedTiles.length; i++) {
            if (blockedTiles[i][0] == currentCmd.argA) {
                blockedTiles[i][0] = -1;
                blockedTiles[i][1] = 0;
                break;
            }
        }
    }

    /**
     * Opcode 23: stores currentCmd.values unless an entry with the same first three ints is
     * already in visitedList. The array itself is added.
     */
    private void addVisited() {
        int size = visitedList.size();
        boolean absent = true;
        for (int i = 0; i < size; i++) {
            int[] a = (int[]) visitedList.elementAt(i);
            if (a[0] == currentCmd.values[0] && a[1] == currentCmd.values[1] && a[2] == currentCmd.values[2]) {
                absent = false;
                break;
            }
        }
        if (absent) {
            visitedList.addElement(currentCmd.values);
        }
    }

    /**
     * Opcode 31: removes every entry whose first int is argA. After each removal i and size step
     * back, so the element that slid into slot i is checked too.
     */
    private void removeSchedule() {
        int size = scheduleList.size();
        for (int i = 0; i < size; i++) {
            if (((int[]) scheduleList.elementAt(i))[0] == currentCmd.argA) {
                scheduleList.removeElementAt(i);
                i--;
                size--;
            }
        }
    }

    /**
     * Opcode 30: each table row updates value 3 of the entry matching its first three values, or
     * is appended when none matches. Because size grows with each append, a later row of the same
     * table can match and update a row just added.
     */
    private void mergeSchedule() {
        int size = scheduleList.size();
        for (int i = 0; i < currentCmd.table.length; i++) {
            int j;
            for (j = 0; j < size; j++) {
                int[] entry = (int[]) scheduleList.elementAt(j);
                if (entry[0] == currentCmd.table[i][0] && entry[1] == currentCmd.table[i][1]
                        && entry[2] == currentCmd.table[i][2]) {
                    entry[3] = currentCmd.table[i][3];
                    break;
                }
            }
            // 当列表中找不到相同的条目时，添加新条目
            if (j == size) {
                scheduleList.addElement(currentCmd.table[i]);
                size++;
            }
        }
    }

    /**
     * Opcode 24: removes the first visitedList entry whose first three ints equal
     * currentCmd.values and ignores a missing one.
     */
    private void removeVisited() {
        int size = visitedList.size();
        for (int i = 0; i < size; i++) {
            int[] a = (int[]) visitedList.elementAt(i);
            if (a[0] == currentCmd.values[0] && a[1] == currentCmd.values[1] && a[2] == currentCmd.values[2]) {
                visitedList.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Opcode 22 sets the emote icon (layer, the motionAni sequence) over actors. With no table,
     * every NPC and the hero lose their emote and get emoteFresh, so the next emote given opens
     * with one frame of sequence 0. Table rows are {typeId or 0 for the hero, layer}, and each
     * changes only the first matching NPC.
     */
    private void applyFrameOverrides() {
        if (currentCmd.table == null) {
            int size = actors.size();
            for (int i = 0; i < size; i++) {
                ((Actor) actors.elementAt(i)).layer = -1;
                ((Actor) actors.elementAt(i)).emoteFresh = true;
            }
            hero.layer = -1;
            hero.emoteFresh = true;
        } else {
            int size = actors.size();
            for (int i = 0; i < currentCmd.table.length; i++) {
                if (currentCmd.table[i][0] == 0) {
                    hero.layer = currentCmd.table[i][1];
                    continue;
                }
                for (int j = 0; j < size; j++) {
                    Actor a = (Actor) actors.elementAt(j);
                    if (a.typeId == currentCmd.table[i][0]) {
                        a.layer = currentCmd.table[i][1];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Opcode 19: starts a stripe transition and pushes state 9. The phase comes from argA, and the
     * cases below set the start size and spacing of the blocks: even phases 0, 2 and 4 start from
     * 0 and grow, odd phases 1, 3 and 5 start at full size and shrink. stripeCols and stripeRows
     * count the blocks needed to cover the screen.
     */
    private void setupScrollMode() {
        // The world was hidden since opcode 0 changed the map. It shows again now, under the
        // stripes.
        if (hideWorld) {
            hideWorld = false;
        }
        phase = currentCmd.argA;
        stripeStep = 0;
        switch (phase) {
            case 0:
                stripeSize = 0;
                stripeStep = 20;
                break;
            case 1:
                stripeSize = 20;
                stripeStep = 20;
                break;
            case 2:
            case 4:
                stripeSize = 0;
                stripeStep = 16;
                break;
            case 3:
            case 5:
                stripeSize = 16;
                stripeStep = 16;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                stripeSize = 20;
                stripeStep = 20;
                break;
            default:
                break;
        }
        // Example: a 240 px wide screen in phase 0 (size 0, step 20) gives 240 / 20 + 1 = 13
        // columns, and phase 3 (size 16) gives 16.
        stripeCols = canvas.screenWidth / (stripeSize == 0 ? stripeStep : stripeSize) + 1;
        // Patterns 6 to 9 use per-column widths. Phases 6 and 8 start every column at 0 and widen
        // them, while 7 and 9 start every column at full width and narrow them.
        if (phase == 6 || phase == 7 || phase == 8 || phase == 9) {
            stripeWidths = new int[stripeCols];
        }
        if (phase == 7 || phase == 9) {
            for (int i = 0; i < stripeWidths.length; i++) {
                stripeWidths[i] = stripeSize;
            }
        }
        stripeRows = canvas.screenHeight / (stripeSize == 0 ? stripeStep : stripeSize) + 1;
        pushState((byte) 9);
    }

    /**
     * Opcode 9: flags actors for the scripted walk run by updateMoves in state 6. Rows are {typeId
     * or 0 for the hero, target x, target y, final facing}. They are stored in actionTimer, tileX
     * and tileY, which updateMoves reads back. Only the first NPC with a given typeId is moved.
     */
    private void startMoves() {
        int size = actors.size();
        for (int i = 0; i < currentCmd.table.length; i++) {
            int[] row = currentCmd.table[i];
            if (row[0] != 0) {
                for (int j = 0; j < size; j++) {
                    if (((Actor) actors.elementAt(j)).typeId == row[0]) {
                        ((Actor) actors.elementAt(j)).isAttacking = true;
                        ((Actor) actors.elementAt(j)).actionTimer = row[1];
                        ((Actor) actors.elementAt(j)).tileX = row[2];
                        ((Actor) actors.elementAt(j)).tileY = row[3];
                        break;
                    }
                }
            } else {
                hero.isAttacking = true;
                hero.actionTimer = row[1];
                hero.tileX = row[2];
                hero.tileY = row[3];
            }
        }
    }

    /**
     * Opcode 27, first step: hides each listed actor and sets isSelected. While state 11 runs,
     * renderWorld draws glowAni over hidden kind 1 actors and skips the hero's weapon and status
     * overlays. animStep and animFrame restart the glow at sequence 0.
     */
    private void startFade() {
        animStep = 0;
        animFrame = 0;
        pendingLoad = true;
        int size = actors.size();
        for (int i = 0; i < currentCmd.table.length; i++) {
            int[] row = currentCmd.table[i];
            if (row[0] != 0) {
                for (int j = 0; j < size; j++) {
                    if (((Actor) actors.elementAt(j)).typeId == row[0]) {
                        ((Actor) actors.elementAt(j)).visible = false;
                        ((Actor) actors.elementAt(j)).isSelected = true;
                        break;
                    }
                }
            } else {
                hero.visible = false;
                hero.isSelected = true;
            }
        }
    }

    /**
     * Opcode 7: adds the pair {argC, argA} to pendingPos unless an equal pair is already there.
     */
    private void addPending() {
        int[] entry = {currentCmd.argC, currentCmd.argA};
        int size = pendingPos.size();
        for (int i = 0; i < size; i++) {
            int[] other = (int[]) pendingPos.elementAt(i);
            if (other[0] == entry[0] && other[1] == entry[1]) {
                return;
            }
        }
        pendingPos.addElement(entry);
    }

    /**
     * Opcode 25: removes the first pendingPos pair equal to {argC, argA}.
     */
    private void removePending() {
        int size = pendingPos.size();
        for (int i = 0; i < size; i++) {
            int[] entry = (int[]) pendingPos.elementAt(i);
            if (entry[0] == currentCmd.argC && entry[1] == currentCmd.argA) {
                pendingPos.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Opcode 4, after resume pushed state 4: starts a talk page. It clears running spells and
     * banners, wraps the label, resets the typewriter and sets talkStep to 0 so the box opens over
     * three frames. The speaker, the first NPC with typeId argA or the hero for 0, shows emote 3
     * until advanceText clears it.
     */
    private void startTalk() {
        instance.skillQueue.removeAllElements();
        hero.effectId = -1;
        instance.unitList.removeAllElements();
        if (msgQueue != null) {
            msgQueue.removeAllElements();
        }
        if (scrollLines == null) {
            scrollLines = null;
        }
        if (scrollLines != null) {
            scrollLines = null;
        }
        // Wrapped to 24 px less than the screen so the text fits inside the box's 10 px margins.
        wrapLines = DrawUtil.wrapText(currentCmd.label, GameMain.canvas.screenWidth - 24);
        if (wrapLines == null) {
            popState();
        }
        speakerName = SharedData.items[currentCmd.argA].key;
        speakerId = currentCmd.argA;
        talkStep = 0;
        if (speakerId != 0) {
            int size = actors.size();
            for (int i = 0; i < size; i++) {
                Actor a = (Actor) actors.elementAt(i);
                if (a.typeId == speakerId) {
                    a.layer = 3;
                    break;
                }
            }
        } else {
            hero.layer = 3;
        }
        // Cleared first so a previous speaker's portrait is not reused when the new one is loaded.
        headImage = null;
        if (SharedData.items[speakerId].value.equals("")) {
            headImage = null;
        } else {
            headImage = DrawUtil.loadImageIfNull(headImage,
                    DrawUtil.appendString(new StringBuffer("/head/"), SharedData.items[speakerId].value + ".png"));
        }
        textLineIndex = 0;
        textCharIndex = 0;
        textStartLine = 0;
    }

    /**
     * Restores the most recently pushed state, the highest non-zero slot, and empties that slot.
     * With no saved state, screenState is left unchanged.
     */
    public static void popState() {
        for (int i = stateStack.length - 1; i >= 0; i--) {
            if (stateStack[i] != 0) {
                screenState = (byte) stateStack[i];
                stateStack[i] = 0;
                break;
            }
        }
    }

    /**
     * Ends the running task. Commands already fetched into currentCmd still finish.
     */
    private void clearPath() {
        pendingPath = null;
        cmdIndex = 4;
    }

    /**
     * World tick (state 1), in this order: the hero is carried by its current frame group, idle
     * regeneration, skill cooldowns, loot magnet, hero and NPC updates, monster AI and respawn,
     * timed effects, projectiles, and finally the search for a task to run. The search only
     * happens when no task and no command are in progress.
     */
    private void updateWorld() {
        // In group 4 at sub-frame 2, or group 2 or 3 at sub-frame 1, the hero is moved one speed
        // step in its facing direction with the camera scrolling along.
        if (hero.isInGroup(4) && hero.subFrame == 2 || hero.isInGroup(2) && hero.subFrame == 1
                || hero.isInGroup(3) && hero.subFrame == 1) {
            // a blocked downward step also tries the leftward step
            boolean moveLeft = false;
            // frameIndex % 4 is the facing, numbered as in isBlocked: 0 up, 1 down, 2 left, 3
            // right.
            switch (hero.frameIndex % 4) {
                case 0:
                    if (isBlocked(hero, 0) == 0) {
                        // The hero moves by exactly what the camera moved. Example: scrollUp(4)
                        // lowers cameraY by 4 and the hero's y by 4, but if the scroll was refused
                        // at the map edge cameraY is unchanged and the hero stays put.
                        int oldX = cameraX;
                        int oldY = cameraY;
                        scrollUp(hero.speed);
                        hero.originY += oldX - cameraX;
                        hero.originX -= oldY - cameraY;
                    }
                    break;
                case 1:
                    if (isBlocked(hero, 1) == 0) {
                        int oldX = cameraX;
                        int oldY = cameraY;
                        scrollDown(hero.speed);
                        hero.originY += oldX - cameraX;
                        hero.originX += cameraY - oldY;
                    } else {
                        moveLeft = true;
                    }
                    break;
                case 2:
                    moveLeft = true;
                    break;
                case 3:
                    if (isBlocked(hero, 3) == 0) {
                        int oldX = cameraX;
                        int oldY = cameraY;
                        scrollRight(hero.speed);
                        hero.originY += cameraX - oldX;
                        hero.originX += oldY - cameraY;
                    }
                    break;
                default:
                    break;
            }
            if (moveLeft && isBlocked(hero, 2) == 0) {
                int oldX = cameraX;
                int oldY = cameraY;
                scrollLeft(hero.speed);
                hero.originY -= oldX - cameraX;
                hero.originX += oldY - cameraY;
            }
        }
        // Standing still regenerates. From tick 50, every 20th tick (60, 80, 100, ...) adds
        // goldStep (2) to curHp, capped at maxHp, and goldStep / 2 (1) to curMp, capped
        // at maxMp. goldBonusOn and expBonusOn show the '+' numbers on the HUD; they drop once
        // the stat is full or on the next multiple of 8.
        if (hero.isInGroup(0)) {
            idleTicks++;
            if (idleTicks >= 50 && idleTicks % 20 == 0) {
                goldBonusOn = true;
                instance.hero.curHp += goldStep;
                if (instance.hero.curHp >= instance.hero.maxHp) {
                    goldBonusOn = false;
                    instance.hero.curHp = instance.hero.maxHp;
                }
                expBonusOn = true;
                instance.hero.curMp += goldStep / 2;
                if (instance.hero.curMp >= instance.hero.maxMp) {
                    expBonusOn = false;
                    instance.hero.curMp = instance.hero.maxMp;
                }
            } else if (idleTicks % 8 == 0) {
                goldBonusOn = false;
                expBonusOn = false;
            }
        } else {
            goldBonusOn = false;
            expBonusOn = false;
            idleTicks = 0;
        }
        // Count down every equipped skill's cooldown by one per tick; mpBase is the cooldown
        // counter here. The HUD overlay is full height while mpBase is delay + 1 and empty at 0.
        for (int i = 0; i < hero.skillIds.length; i++) {
            if (hero.skillIds[i] != -1) {
                CombatUnit skill = Player2.skills[hero.skillIds[i]];
                if (skill != null && skill.mpBase > 0) {
                    skill.mpBase--;
                }
            }
        }
        // Loot of kind 1 or 2 is magnetic. Inside the 80 x 80 box around the hero position, it
        // moves up to 4 px per axis per tick toward the hero without overshooting. Example: a drop
        // at x 100 with the hero at 102 moves to 104 and is clamped to 102.
        int size = loot.size();
        Vector magnetic = new Vector();
        for (int i = 0; i < size; i++) {
            Effect drop = (Effect) loot.elementAt(i);
            if (drop.kind == 1 || drop.kind == 2) {
                magnetic.addElement(drop);
            }
        }
        if (magnetic.size() != 0) {
            int magneticCount = magnetic.size();
            for (int i = 0; i < magneticCount; i++) {
                Effect drop = (Effect) magnetic.elementAt(i);
                if (DrawUtil.isInRect(drop.x, drop.y, 16, 16, instance.hero.originY - 40, instance.hero.originX - 40, 80, 80)) {
                    if (drop.y > instance.hero.originX) {
                        drop.y -= 4;
                        if (drop.y < instance.hero.originX) {
                            drop.y = instance.hero.originX;
                        }
                    } else if (drop.y < instance.hero.originX) {
                        drop.y += 4;
                        if (drop.y > instance.hero.originX) {
                            drop.y = instance.hero.originX;
                        }
                    }
                    if (drop.x > instance.hero.originY) {
                        drop.x -= 4;
                        if (drop.x < instance.hero.originY) {
                            drop.x = instance.hero.originY;
                        }
                    } else if (drop.x < instance.hero.originY) {
                        drop.x += 4;
                        if (drop.x > instance.hero.originY) {
                            drop.x = instance.hero.originY;
                        }
                    }
                    // Collected once its 16 x 16 box overlaps the hero's. Kind 2 adds spriteId as
                    // gold, and other kinds grant item (spriteId, spriteFrame), both announced by
                    // banner.
                    if (DrawUtil.isInRect(drop.x, drop.y, 16, 16, instance.hero.originY, instance.hero.originX, 16, 16)) {
                        if (drop.kind == 2) {
                            earnGold(drop.spriteId, false);
                        } else {
                            grantItems(drop.spriteId, drop.spriteFrame, 1, false);
                        }
                        magnetic.removeElement(drop);
                        loot.removeElement(drop);
                        // Removing the drop also shifts the magnetic list, so i and magneticCount
                        // step back to keep the scan aligned.
                        i--;
                        magneticCount--;
                    }
                }
            }
        }
        // After a landed hit the hero's animation is held. hoverTimer is also decremented in
        // renderWorld, and the hold ends once it is 2 or less.
        if (!hitFlag) {
            hero.update();
        } else {
            if (hoverTimer > 0) {
                hoverTimer--;
            }
            if (hoverTimer <= 2) {
                hitFlag = false;
            }
        }
        hero.autoRecover();
        // NPCs with isDead set wander around their home point (snappedX, snappedY). A walking one
        // (group 1) stops when it gets more than 50 px from home in its walking direction, or when
        // moveDirection(2, true) returns false.
        int actorCount = actors.size();
        for (int i = 0; i < actorCount; i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.isDead) {
                int dir = a.frameIndex % 4;
                if ((a.originX > a.snappedY + 50 && dir == 1 || a.originX < a.snappedY - 50 && dir == 0
                        || a.originY > a.snappedX + 50 && dir == 3 || a.originY < a.snappedX - 50 && dir == 2)
                        && a.isInGroup(1)) {
                    a.playFrame(dir, 0, -1);
                }
                if (!a.moveDirection(2, true) && a.isInGroup(1)) {
                    a.playFrame(dir, 0, -1);
                }
                // A standing NPC counts lastY up each tick. On the eleventh tick it walks again,
                // keeping its facing unless randomUpTo(100) comes out above 50, in which case
                // randomUpTo(3) picks a new direction.
                if (a.isInGroup(0)) {
                    if (a.lastY == 0) {
                        dir = DrawUtil.oppositeDir(dir);
                    }
                    if (a.lastY <= 10) {
                        a.lastY++;
                    }
                    if (a.lastY > 10) {
                        if (DrawUtil.randomUpTo(100) > 50) {
                            dir = DrawUtil.randomUpTo(3);
                        }
                        a.playFrame(dir, 1, -1);
                        a.lastY = 0;
                    }
                }
            }
            a.update();
        }
        int monsterCount = monsters.size();
        for (int i = 0; i < monsterCount; i++) {
            Enemy npc = (Enemy) monsters.elementAt(i);
            // Monsters whose unitDef does not persist are removed once renderWorld marks them
            // inactive after their death animation. Persistent ones reach the respawn branch
            // instead.
            if (!npc.unitDef.persists && !npc.active) {
                monsters.removeElementAt(i);
                monsterCount--;
                i--;
            } else if (npc.curHp == 0) {
                // dead monster waits before respawning at its home position
                npc.respawnTicks--;
                // Back at home with full HP. respawnTicks is primed for the next death, and
                // targetIndex 0 makes renderWorld play the appear animation before the monster is
                // shown.
                if (npc.respawnTicks == 0) {
                    npc.curHp = npc.maxHp;
                    npc.respawnTicks = 100;
                    npc.targetIndex = 0;
                    npc.active = true;
                    npc.originY = npc.snappedX;
                    npc.originX = npc.snappedY;
                }
            } else {
                // Status effects. Types 0 and 2 freeze the monster in its idle pose and skip the
                // rest of its tick, including update. Types 1 and 3 deal statusPower / 2 +
                // randomUpTo(statusPower) on every third statusTimer value, for example 5 plus up
                // to 10 for power 10, but only while the monster has more HP than the damage, so
                // it never kills.
                if (npc.statusType != -1) {
                    switch (npc.statusType) {
                        case 0:
                        case 2:
                            if (!npc.isInGroup(0)) {
                                npc.playFrame(npc.frameIndex % 4, 0, -1);
                            }
                            continue;
                        case 1:
                        case 3:
                            if (npc.statusTimer % 3 == 0) {
                                int damage = npc.statusPower / 2 + DrawUtil.randomUpTo(npc.statusPower);
                                if (npc.curHp > damage) {
                                    npc.curHp -= damage;
                                    npc.pushHistory(damage);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // moveState 0 is idle or wandering, 1 is engaged with the hero, and 3 is a
                // four-tick wait that returns to 1.
                if (npc.moveState == 0) {
                    if (!npc.unitInfo.isStatic) {
                        // Every fifth frame a mobile monster may turn and start walking; a higher
                        // unitInfo.iq makes this more likely. hitCount keeps the chosen direction.
                        if (frameCounter % 5 == 0 && DrawUtil.randomUpTo(100) - npc.unitInfo.iq <= 30) {
                            npc.hitCount = DrawUtil.randomUpTo(3);
                            npc.playFrame(npc.hitCount, 1, -1);
                        }
                        // Stop once more than half of unitInfo.alertArea away from home in the
                        // walking direction.
                        if (npc.originX > npc.snappedY + npc.unitInfo.alertArea / 2 && npc.hitCount == 1
                                || npc.originX < npc.snappedY - npc.unitInfo.alertArea / 2 && npc.hitCount == 0
                                || npc.originY > npc.snappedX + npc.unitInfo.alertArea / 2 && npc.hitCount == 3
                                || npc.originY < npc.snappedX - npc.unitInfo.alertArea / 2 && npc.hitCount == 2) {
                            npc.stopRepeat();
                        }
                        // A monster that cannot take its next step stops as well.
                        if (!npc.moveDirection(npc.unitDef.speed, true)) {
                            npc.stopRepeat();
                        }
                    } else {
                        // Static monsters never wander.
                        npc.stopRepeat();
                    }
                    // Only monsters with selfAttack set engage, and only while the hero is alive and
                    // within unitInfo.alertArea.
                    if (npc.isInRange(npc.unitInfo.alertArea) && npc.unitInfo.selfAttack && npc.world.hero.curHp > 0) {
                        npc.moveState = 1;
                    }
                } else if (npc.moveState == 1) {
                    // Engaged while the hero is within alertArea and no path is active. The rest
                    // of the branch picks between casting and melee.
                    if (npc.isInRange(npc.unitInfo.alertArea) && npc.pathNodes == null) {
                        int penalty = 0;
                        if (!npc.isMoving) {
                            npc.idleTicks = 0;
                            // Already within melee reach (unitInfo.attackArea), the spell chance drops
                            // by 30 points.
                            if (npc.isInRange(npc.unitInfo.attackArea)) {
                                npc.clampAtEnd = false;
                                penalty = 30;
                            }
                        }
                        // Casting needs usesMagic and no isBlocked, which is set after each cast.
                        // A roll below iq - penalty picks a random {magic id, level} from
                        // skillChoices. Type 13 entries are not cast: they stay in targetTile,
                        // where renderWorld uses them to add a status on melee hits.
                        if (npc.unitInfo.usesMagic && !npc.isBlocked) {
                            if (!npc.isMoving && DrawUtil.randomUpTo(100) < npc.unitInfo.iq - penalty) {
                                // idleTicks selects the attack mode below: 0 for melee, 1 for
                                // casting moveTarget.
                                npc.idleTicks = 1;
                                int[] choice = npc.unitDef.skillChoices[DrawUtil.randomUpTo(50) % npc.unitDef.skillChoices.length];
                                npc.targetTile = MagicTable.get(choice[0]);
                                if (npc.targetTile.type != 13) {
                                    npc.moveTarget = new CombatUnit(npc.world, npc.targetTile.aniId, npc.targetTile.index, -1);
                                    npc.moveTarget.level = choice[1];
                                    ActorUpdater.scaleForLevel(npc.moveTarget);
                                    if (npc.moveTarget == null) {
                                        npc.idleTicks = 0;
                                    }
                                    npc.isMoving = true;
                                } else {
                                    npc.idleTicks = 0;
                                }
                            }
                        } else {
                            npc.idleTicks = 0;
                        }
                        // A random pause at the end of an animation, or a pause already running
                        // (moveStep below 4), counts moveStep down to 0 and then stops the
                        // monster. Monster hits only land when moveStep is 4, so a pausing monster
                        // deals no damage.
                        if (DrawUtil.randomUpTo(100) - npc.unitInfo.iq > 60 && npc.isLastFrame() || npc.moveStep != 4) {
                            npc.moveStep--;
                            if (npc.moveStep == 0) {
                                npc.stopRepeat();
                                npc.moveStep = 4;
                            }
                        } else {
                            switch (npc.idleTicks) {
                                case 0:
                                    // Melee: when attackOrMove(attackArea) returns true at the end
                                    // of an animation, play attack sequence 2 toward the hero. If
                                    // the hero is already dead, a mobile monster heads home
                                    // instead.
                                    if (npc.attackOrMove(npc.unitInfo.attackArea) && npc.isLastFrame()) {
                                        if (npc.world.hero.curHp <= 0 && !npc.unitInfo.isStatic) {
                                            npc.followPath(npc.snappedX, npc.snappedY, true);
                                        }
                                        npc.playFrame(npc.directionTo(npc.world.hero.originY, npc.world.hero.originX), 2, 1);
                                    }
                                    break;
                                case 1:
                                    // Casting uses the spell's hpBase as the reach. At the end of
                                    // an animation the monster plays sequence 3, hands the spell
                                    // to projectiles and sets isBlocked, so it cannot cast again
                                    // until it returns to moveState 0 or the hero is revived.
                                    if (!npc.attackOrMove(npc.moveTarget.hpBase)) {
                                        npc.isMoving = false;
                                        break;
                                    }
                                    if (npc.isLastFrame()) {
                                        npc.isMoving = false;
                                        npc.isBlocked = true;
                                        npc.playFrame(npc.directionTo(npc.world.hero.originY, npc.world.hero.originX), 3, 1);
                                        npc.world.projectiles.startAction(npc.moveTarget, npc);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (npc.unitInfo.isStatic) {
                        npc.moveState = 0;
                        npc.isBlocked = false;
                    } else if (npc.followPath(npc.snappedX, npc.snappedY, !npc.unitInfo.canFly)) {
                        npc.moveState = 0;
                        npc.isBlocked = false;
                        if (npc.unitInfo.kind != -1) {
                            npc.curHp = npc.maxHp;
                            npc.curMp = npc.maxMp;
                        }
                    }
                } else if (npc.moveState == 3) {
                    npc.moveStep--;
                    if (npc.moveStep == 0) {
                        npc.moveState = 1;
                        npc.moveStep = 4;
                    }
                }
                npc.update();
            }
        }
        // Effects whose repeatCount has reached 0 are dropped, and the count is re-read so the
        // next element is not skipped.
        if (!effects.isEmpty()) {
            int effectCount = effects.size();
            for (int i = 0; i < effectCount; i++) {
                AnimatedActor a = (AnimatedActor) effects.elementAt(i);
                a.update();
                if (a.repeatCount == 0) {
                    effects.removeElementAt(i);
                    i--;
                    effectCount = effects.size();
                }
            }
        }
        // Projectiles are only updated while unitList or skillQueue has units.
        if (mergeVectors(unitList, skillQueue).size() != 0) {
            this.projectiles.updateActors();
        }
        // The task search runs only while nothing is executing. It tries, in order: the type 0
        // task with request 0, the global triggers in findNextAction, a trap zone the hero stands
        // in, and an NPC the hero faces.
        pendingTarget = null;
        if (pendingPath == null && currentCmd == null) {
            pendingPath = findTask(0, 0);
            if (pendingPath == null) {
                pendingPath = findNextAction();
            }
            if (pendingPath == null) {
                int trapCount = traps.size();
                for (int i = 0; i < trapCount; i++) {
                    Counters zone = (Counters) traps.elementAt(i);
                    AnimatedActor me = this.hero;
                    int heroX = me.originY;
                    int heroY = me.originX;
                    Bounds box = spriteBank.getSprite(me.spriteId, me.kind).getBounds(me.frameIndex, me.subFrame);
                    // The hero's current frame box must overlap the zone and the hero must face
                    // zone.scale, or any direction when scale is 4. The zone's page selects the
                    // type 1 task.
                    if (DrawUtil.isInRect(heroX + box.x, heroY + box.y, box.width, box.height, zone.count, zone.radius, zone.flags, zone.mode)
                            && (zone.scale == me.frameIndex % 4 || zone.scale == 4)) {
                        pendingTarget = findTask(1, zone.page);
                        break;
                    }
                }
                if (pendingTarget == null) {
                    int count = actors.size();
                    for (int i = 0; i < count; i++) {
                        AnimatedActor other = (Actor) actors.elementAt(i);
                        AnimatedActor me = this.hero;
                        int heroX = me.originY;
                        int heroY = me.originX;
                        Bounds box = spriteBank.getSprite(me.spriteId, me.kind).getBounds(me.frameIndex, me.subFrame);
                        int otherX = other.originY;
                        int otherY = other.originX;
                        Bounds otherBox = spriteBank.getSprite(other.spriteId, other.kind).getBounds(other.frameIndex, other.subFrame);
                        boolean facing;
                        // The hero box is widened by 15 px on both sides horizontally, or on both
                        // sides vertically, and must touch the NPC's box. The facing is taken on
                        // the larger axis: an NPC 20 px right and 5 px down gives dir 3, so the
                        // hero must face right.
                        if (DrawUtil.isInRect(box.x + heroX - 15, box.y + heroY, box.width + 30, box.height,
                                otherBox.x + otherX, otherBox.y + otherY, otherBox.width, otherBox.height)
                                || DrawUtil.isInRect(box.x + heroX, box.y + heroY - 15, box.width, box.height + 30,
                                otherBox.x + otherX, otherBox.y + otherY, otherBox.width, otherBox.height)) {
                            int dx = other.originY - me.originY;
                            int dy = other.originX - me.originX;
                            int dir = Math.abs(dy) < Math.abs(dx) ? dx > 0 ? 3 : 2 : dy > 0 ? 1 : 0;
                            facing = me.frameIndex % 4 == dir;
                        } else {
                            facing = false;
                        }
                        if (facing && other.visible) {
                            pendingTarget = findTask(0, other.typeId);
                            break;
                        }
                    }
                }
            }
        }
        // Element 3 equal to 0 runs the found task at once, as when stepping onto a zone. Any
        // other value shows the arrow, and keys 16 or 4096 then copy pendingTarget into
        // pendingPath.
        if (pendingTarget != null && pendingPath == null) {
            if (Integer.parseInt(pendingTarget.elementAt(3).toString()) == 0) {
                pendingPath = pendingTarget;
            } else {
                showArrow = true;
                arrowCentered = true;
            }
        }
        if (pendingTarget == null) {
            showArrow = false;
        }
    }

    /**
     * Type 2 tasks are global triggers. Request 0 fires when the hero has died and its death
     * animation has ended, 3 when the bonus countdown runs out, 1 when hero.hasItems accepts the
     * task's three-int condition, 2 when the kill count for condition[1] has reached condition[2].
     * Returns null when none applies.
     */
    private Vector findNextAction() {
        Vector next;
        // Because an open dialog stops the world tick, the death message is queued only once.
        // noMoney then makes its dismissal set GameCanvas.nextScreen to 1.
        if (hero.curHp <= 0 && hero.isLastFrame() && hero.isInGroup(7)) {
            next = findTask(2, 0);
            if (next == null) {
                canvas.clearKeys();
                hintQueue.removeAllElements();
                showMessage(" 出师未捷身先死，烦请大侠重新读档再来。");
                noMoney = true;
            }
        } else if (bonusActive && bonusCount == 0) {
            // Cleared first so the countdown trigger fires only once.
            bonusActive = false;
            next = findTask(2, 3);
        } else {
            next = findTask(2, 1);
            if (next != null) {
                int[] cond = (int[]) next.elementAt(3);
                // A request 1 task whose item check fails falls through to the kill-count check.
                if (hero.hasItems(cond[0], cond[1], cond[2])) {
                    return next;
                }
            }
            next = findTask(2, 2);
            if (next != null) {
                int[] cond = (int[]) next.elementAt(3);
                for (int i = 0; i < blockedTiles.length; i++) {
                    if (blockedTiles[i][0] == cond[1] && blockedTiles[i][1] >= cond[2]) {
                        return next;
                    }
                }
            }
            next = null;
        }
        return next;
    }

    /**
     * Returns a new Vector holding first then second, each element cast to CombatUnit; null lists
     * count as empty. updateWorld uses it to test whether either list has units.
     */
    public static Vector mergeVectors(Vector first, Vector second) {
        Vector vector = new Vector();
        if (first != null) {
            for (int i = 0; i < first.size(); i++) {
                vector.addElement((CombatUnit) first.elementAt(i));
            }
        }
        if (second != null) {
            for (int i = 0; i < second.size(); i++) {
                vector.addElement((CombatUnit) second.elementAt(i));
            }
        }
        return vector;
    }

    /**
     * Switches scenes. It closes the game menu if that is the current state, empties every per-map
     * list and queued banner, and places the hero at (x, y) rounded down to a multiple of 4 (131
     * becomes 128) facing dir before loading the map. Called from the state 13 loading screen, it
     * advances the progress bar and pops back to the world at the end.
     */
    private void enterMap(int mapId, int x, int y, int dir, boolean showPending) {
        if (screenState == 10) {
            menu.closeMenu();
            menu = null;
        }
        currentScene = mapId;
        effects.removeAllElements();
        spriteBank.releaseAll();
        traps.removeAllElements();
        tasks.removeAllElements();
        actors.removeAllElements();
        loot.removeAllElements();
        monsters.removeAllElements();
        // setProgress repaints immediately, so the bar advances while this blocking load runs.
        if (screenState == 13) {
            setProgress(10, false);
        }
        floatTexts.removeAllElements();
        msgQueue.removeAllElements();
        skillQueue.removeAllElements();
        hero.effectId = -1;
        unitList.removeAllElements();
        hero.originY = x / 4 * 4;
        hero.originX = y / 4 * 4;
        hero.playFrame(dir, 0, -1);
        if (screenState == 13) {
            setProgress(10, false);
        }
        loadMap(mapId);
        if (pendingMessage != null && showPending) {
            queueMessage(pendingMessage);
        }
        if (screenState == 13) {
            popState();
        }
    }

    /**
     * Gives the hero count items of (type, subType) and announces them, in the modal dialog when
     * showLabel is true and as a banner otherwise. Types above 6 stack: count 120 becomes stacks
     * of 50, 50 and 20, with frameCount holding the stack size. Types 0 to 6 get one reference per
     * item.
     */
    private void grantItems(int type, int subType, int count, boolean showLabel) {
        if (type > 6) {
            // stackable items are split into stacks of at most 50
            int remaining = count;
            while (remaining > 0) {
                FrameInfo itemRef = ItemTable.newRef(type, subType);
                if (remaining > 50) {
                    itemRef.frameCount = 50;
                    remaining -= 50;
                } else {
                    itemRef.frameCount = remaining;
                    // This sets remaining to 0, ending the loop after the last partial stack.
                    remaining -= itemRef.frameCount;
                }
                hero.addItem(itemRef);
            }
        } else {
            for (int i = 0; i < count; i++) {
                FrameInfo itemRef = ItemTable.newRef(type, subType);
                hero.addItem(itemRef);
            }
        }
        StringBuffer message = new StringBuffer("得到 #");
        message.append(ItemTable.lookupItem(type, subType).name);
        if (count == 1) {
            message.append("/");
        } else {
            message.append("/ x ");
            message.append(count);
        }
        if (showLabel) {
            showMessage(message.toString());
        } else {
            queueMessage(message.toString());
        }
    }

    /**
     * Draws corner icons from pageImage along the bottom edge. State 0 draws the left icon and the
     * small right one, 1 only the small right one, and 2 the left icon with a wider right piece.
     */
    static void drawStatusBar(Graphics g, int state) {
        switch (state) {
            case 0:
                DrawUtil.drawImageAt(g, pageImage, 12, canvas.screenHeight - 12, 0, 0, 13, 7);
                // falls through to also draw the right-hand icon
            case 1:
                DrawUtil.drawImageAt(g, pageImage, canvas.screenWidth - 21, canvas.screenHeight - 13, 2, 7, 9, 9);
                break;
            case 2:
                DrawUtil.drawImageAt(g, pageImage, 12, canvas.screenHeight - 12, 0, 0, 13, 7);
                DrawUtil.drawImageAt(g, pageImage, canvas.screenWidth - 29, canvas.screenHeight - 15, 13, 1, 21, 14);
                break;
            default:
                break;
        }
    }

    /**
     * Draws sequence 0 of a multi-sequence effect, the layer behind the actor, since this runs
     * before the sprite is drawn. updateAndDrawAnim draws the last sequence after the sprite and
     * advances effectFrame, so each frame shows for two draws.
     */
    private static void drawEffectAnim(Actor a, Graphics g, int x, int y) {
        if (a.effectId != -1 && a.effectAnim != null && a.effectAnim.getSequenceCount() != 1) {
            a.effectAnim.draw(g, x, y, 0, a.effectFrame / 2, false);
        }
    }

    /**
     * Draws the overlays above an actor and advances their counters once per drawn frame. The
     * status icon from mbehitAni shows yOff + 30 px above the actor until statusTimer drops below
     * 0, which ends the status. Type 3 draws neither the icon nor the effect. The effect's last
     * sequence loops, or ends after one pass when effectId is -99.
     */
    private void updateAndDrawAnim(Actor act, Graphics g, int x, int y, int yOff) {
        if (act.statusType != -1) {
            if (act.statusTimer < 0) {
                act.statusType = -1;
            } else {
                act.statusTimer--;
                if (act.statusType == 3) {
                    return;
                }
                mbehitAni.draw(g, x, y - yOff - 30, act.statusType,
                        act.statusTimer / 2 % mbehitAni.getSequenceLength(act.statusType), false);
            }
        }
        if (act.effectId != -1 && act.effectAnim != null) {
            act.effectAnim.draw(g, x, y, act.effectAnim.getSequenceCount() - 1, act.effectFrame / 2, false);
            // Example: a sequence of 5 frames wraps when effectFrame reaches 8, frame 4 shown
            // twice. It restarts at 1, not 0.
            if (act.effectFrame == (act.effectAnim.getSequenceLength(0) - 1) * 2) {
                act.effectFrame = 1;
                if (act.effectId == -99) {
                    act.effectId = -1;
                    act.effectAnim = null;
                }
            } else {
                act.effectFrame++;
            }
        }
    }

    /**
     * True when actor a, placed at (x, y) with its current frame box, would overlap the hero or
     * any monster. The hero is skipped when a is the hero itself (typeId 0, kind 1), and a monster
     * skips itself through its own typeId with kind 0.
     */
    private boolean collidesWithUnits(Actor a, int x, int y) {
        Bounds box = spriteBank.getSprite(a.spriteId, a.kind).getBounds(a.frameIndex, a.subFrame);
        box.x += x;
        box.y += y;
        Bounds heroBox = spriteBank.getSprite(hero.spriteId, hero.kind).getBounds(hero.frameIndex, hero.subFrame);
        heroBox.x += hero.originY;
        heroBox.y += hero.originX;
        if (a.typeId == 0 && a.kind == 1
                || !DrawUtil.isInRect(box.x, box.y, box.width, box.height, heroBox.x, heroBox.y, heroBox.width, heroBox.height)) {
            int size = monsters.size();
            for (int i = 0; i < size; i++) {
                Enemy npc = (Enemy) monsters.elementAt(i);
                Bounds npcBox = spriteBank.getSprite(npc.spriteId, npc.kind).getBounds(npc.frameIndex, npc.subFrame);
                npcBox.x += npc.originY;
                npcBox.y += npc.originX;
                if ((a.typeId != npc.typeId || a.kind != 0)
                        && DrawUtil.isInRect(box.x, box.y, box.width, box.height, npcBox.x, npcBox.y, npcBox.width, npcBox.height)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the {column, row} of every tile a box touches, column by column, so the first cell
     * is the top-left one. When x or y lies exactly on a tile edge, only that one column or row is
     * listed, whatever the width. With 16 px tiles, x 33 and width 16 gives columns 2 and 3, but x
     * 32 gives column 2 only.
     */
    private static int[][] tilesCovered(int x, int y, int w, int h) {
        int firstCol = x / TileMap.tileWidth;
        int lastCol;
        if (x % TileMap.tileWidth == 0) {
            lastCol = firstCol;
        } else {
            lastCol = (x + w) / TileMap.tileWidth;
        }
        int firstRow = y / TileMap.tileHeight;
        int lastRow;
        if (y % TileMap.tileHeight == 0) {
            lastRow = firstRow;
        } else {
            lastRow = (y + h) / TileMap.tileHeight;
        }
        int[][] cells = new int[(lastCol - firstCol + 1) * (lastRow - firstRow + 1)][2];
        int index = 0;
        for (; firstCol <= lastCol; firstCol++) {
            for (int row = firstRow; row <= lastRow; row++) {
                cells[index][0] = firstCol;
                cells[index][1] = row;
                index++;
            }
        }
        return cells;
    }

    // Returns 1 or -1 when the actor can slide around a corner one tile ahead, 0 otherwise.
    private int trySlide(Actor act, int dir) {
        int result = 0;
        int nx = act.originY;
        int ny = act.originX;
        switch (dir) {
            case 0:
            case 4:
            case 5:
                ny -= 16;
                break;
            case 1:
            case 6:
            case 7:
                ny += 16;
                break;
            case 2:
                nx -= 16;
                break;
            case 3:
                nx += 16;
                break;
            default:
                break;
        }
        // Probes one 16 px step ahead. A box covering a single tile, an overlap with other units,
        // leaving the map, or a layer 0 tile of 0 all give 0.
        Bounds box = spriteBank.getSprite(act.spriteId, act.kind).getBounds(act.frameIndex, act.subFrame);
        if (!collidesWithUnits(act, nx, ny)) {
            int[][] cells = tilesCovered(nx + box.x, ny + box.y, box.width, box.height);
            if (cells.length != 1) {
                int secondFree = -1;
                int firstFree = 1;
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i][0] < 0 || cells[i][0] >= map.tilesX || cells[i][1] < 0 || cells[i][1] >= map.tilesY) {
                        return result;
                    }
                    for (int layer = 0; layer < map.layers.length - 1; layer++) {
                        short tile = map.layers[layer][cells[i][0]][cells[i][1]];
                        if (layer == 0 && tile == 0) {
                            return result;
                        }
                        if (map.getTileValue(tile) != 0) {
                            if (i == 0) {
                                firstFree = 0;
                            } else {
                                secondFree = 0;
                            }
                        }
                    }
                }
                // Returns 1 when the first (top-left) cell is free, and -1 when that cell is
                // blocked but every other cell is free. Moving up, for example, the callers slide
                // left on 1 and right on -1, toward the open side.
                if (firstFree != 0) {
                    return firstFree;
                }
                if (secondFree != 0) {
                    result = secondFree;
                }
            }
        }
        return result;
    }

    /**
     * Same as mergeVectors but casting to AnimatedActor; renderWorld uses it to gather every
     * sprite list for sorting.
     */
    private static Vector joinVectors(Vector first, Vector second) {
        Vector vector = new Vector();
        if (first != null) {
            for (int i = 0; i < first.size(); i++) {
                vector.addElement((AnimatedActor) first.elementAt(i));
            }
        }
        if (second != null) {
            for (int i = 0; i < second.size(); i++) {
                vector.addElement((AnimatedActor) second.elementAt(i));
            }
        }
        return vector;
    }

    /**
     * Draws a bar width px wide from 6 px cells of bloodImage row `row`: a start cap, middle
     * pieces, and an end cap placed flush at x + width - 6. Example: width 40 needs 7 cells, so
     * the end cap overlaps the sixth piece. A width of 0 draws nothing.
     */
    private static void drawSegmentedBar(Graphics g, int x, int y, int width, int row) {
        int count;
        if (width % 6 == 0) {
            count = width / 6;
        } else {
            count = width / 6 + 1;
        }
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                DrawUtil.drawImageCell(g, instance.bloodImage, x + i * 6, y, 6, 4, row * 3);
            } else if (i == count - 1) {
                DrawUtil.drawImageCell(g, instance.bloodImage, x + width - 6, y, 6, 4, row * 3 + 2);
            } else {
                DrawUtil.drawImageCell(g, instance.bloodImage, x + i * 6, y, 6, 4, row * 3 + 1);
            }
        }
    }

    /**
     * Adds amount to gold and announces it, as a dialog when showLabel is true and as a banner
     * otherwise. Negative amounts are not checked here.
     */
    private void earnGold(int amount, boolean showLabel) {
        gold += amount;
        StringBuffer goldLabel = new StringBuffer("得到 #");
        goldLabel.append(amount);
        goldLabel.append("/金钱");
        if (showLabel) {
            showMessage(goldLabel.toString());
        } else {
            queueMessage(goldLabel.toString());
        }
    }

    /**
     * The canvas argument is used only on the first call; later calls return the existing
     * instance. update clears it, so the next call builds a new one.
     */
    public static GameMain getInstance(GameCanvas gameCanvas) {
        if (instance == null) {
            instance = new GameMain(gameCanvas);
        }
        return instance;
    }

    /**
     * Saves the current state in the lowest empty slot and switches to state. With all five slots
     * in use nothing is saved, so the matching popState returns to an earlier state.
     */
    private static void pushState(byte state) {
        for (int i = 0; i < stateStack.length; i++) {
            if (stateStack[i] == 0) {
                stateStack[i] = GameMain.screenState;
                break;
            }
        }
        GameMain.screenState = state;
    }

    /**
     * Draws the world for states 1, 4, 5, 6, 8, 9 and 11. The order is map buffer, loot, zone
     * markers, all actors sorted by y, top tile layer, effects, projectiles, floating numbers and
     * the HUD. Hits are also resolved here, because they are tested on screen boxes: the hero's
     * strike box against monsters and monster attack boxes against the hero, together with death
     * animations and kill counting.
     */
    private void renderWorld(Graphics g) {
        if (hideWorld) {
            return;
        }
        if (!showSpeakBg) {
            int color = g.getColor();
            // Add this frame's random shake; the offsets are zeroed again at the end of the draw.
            if (shakeAmount != -1) {
                shakeX -= shakeAmount * 2;
                shakeX += DrawUtil.randomUpTo(shakeAmount * 4);
                shakeY -= shakeAmount * 2;
                shakeY += DrawUtil.randomUpTo(shakeAmount * 4);
            }
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            int dirX = shakeX;
            int dirY = shakeY;
            // Maps smaller than the screen are centred: 10 tiles of 16 px on a 240 px screen give
            // offsetX (240 - 160) / 2 = 40.
            if (mapImage != null) {
                if (map.tilesX * TileMap.tileWidth <= canvas.screenWidth) {
                    offsetX = canvas.screenWidth - map.tilesX * TileMap.tileWidth >> 1;
                }
                if (map.tilesY * TileMap.tileHeight <= canvas.screenHeight) {
                    offsetY = canvas.screenHeight - map.tilesY * TileMap.tileHeight >> 1;
                }
                // the map buffer is a ring: draw it in up to four pieces around the wrap point
                if (tileOffsetX == 0 && tileOffsetY == 0) {
                    g.drawImage(mapImage, offsetX + dirX, offsetY + dirY, 0);
                } else if (tileOffsetX != 0 && tileOffsetY == 0) {
                    DrawUtil.drawImageAt(g, mapImage, offsetX + dirX, offsetY + dirY,
                            TileMap.tileWidth * tileOffsetX, 0,
                            TileMap.tileWidth * (tileCols - tileOffsetX), TileMap.tileHeight * tileRows);
                    DrawUtil.drawImageAt(g, mapImage, (tileCols - tileOffsetX) * TileMap.tileWidth + offsetX + dirX,
                            offsetY + dirY, 0, 0,
                            TileMap.tileWidth * tileOffsetX, TileMap.tileHeight * tileRows);
                } else if (tileOffsetX == 0 && tileOffsetY != 0) {
                    DrawUtil.drawImageAt(g, mapImage, offsetX + dirX, offsetY + dirY,
                            0, TileMap.tileHeight * tileOffsetY,
                            TileMap.tileWidth * tileCols, TileMap.tileHeight * (tileRows - tileOffsetY));
                    DrawUtil.drawImageAt(g, mapImage, offsetX + dirX,
                            (tileRows - tileOffsetY) * TileMap.tileHeight + offsetY + dirY, 0, 0,
                            TileMap.tileWidth * tileCols, TileMap.tileHeight * tileOffsetY);
                } else {
                    // Both wraps are set. Four pieces are drawn, the quadrant at (tileOffsetX,
                    // tileOffsetY) first, at the top-left of the view.
                    DrawUtil.drawImageAt(g, mapImage, offsetX + dirX, offsetY + dirY,
                            TileMap.tileWidth * tileOffsetX, TileMap.tileHeight * tileOffsetY,
                            TileMap.tileWidth * (tileCols - tileOffsetX), TileMap.tileHeight * (tileRows - tileOffsetY));
                    DrawUtil.drawImageAt(g, mapImage, offsetX + dirX,
                            (tileRows - tileOffsetY) * TileMap.tileHeight + offsetY + dirY,
                            TileMap.tileWidth * tileOffsetX, 0,
                            TileMap.tileWidth * (tileCols - tileOffsetX), TileMap.tileHeight * tileOffsetY);
                    DrawUtil.drawImageAt(g, mapImage, (tileCols - tileOffsetX) * TileMap.tileWidth + offsetX + dirX,
                            offsetY + dirY, 0, TileMap.tileHeight * tileOffsetY,
                            TileMap.tileWidth * tileOffsetX, TileMap.tileHeight * (tileRows - tileOffsetY));
                    DrawUtil.drawImageAt(g, mapImage, (tileCols - tileOffsetX) * TileMap.tileWidth + offsetX + dirX,
                            (tileRows - tileOffsetY) * TileMap.tileHeight + offsetY + dirY, 0, 0,
                            TileMap.tileWidth * tileOffsetX, TileMap.tileHeight * tileOffsetY);
                }
            }
            // Half of how far the view is larger than the screen. Sprite positions are turned into
            // screen positions by subtracting viewX plus this plus the shake; a 256 px view on a
            // 240 px screen gives 8.
            int baseX = (viewCols * TileMap.tileWidth - canvas.screenWidth) / 2;
            int baseY = (viewRows * TileMap.tileHeight - canvas.screenHeight) / 2;
            int shiftX = baseX + this.shakeX;
            int shiftY = baseY + this.shakeY;
            g.setColor(0, 0, 0);
            // Drops animate with boxAni, whose sequence is the drop's kind.
            int lootCount = loot.size();
            for (int i = 0; i < lootCount; i++) {
                Effect drop = (Effect) loot.elementAt(i);
                boxAni.draw(g, drop.x - viewX - shiftX, drop.y - viewY - shiftY, drop.kind,
                        frameCounter / 3 % boxAni.getSequenceLength(drop.kind), false);
            }
            // Zone markers are drawn at the zone's centre, with the sequence given by its facing
            // rule.
            int trapCount = traps.size();
            for (int i = 0; i < trapCount; i++) {
                Counters zone = (Counters) traps.elementAt(i);
                fountAni.draw(g, zone.count + zone.flags / 2 - viewX - shiftX, zone.radius + zone.mode / 2 - viewY - shiftY,
                        zone.scale, frameCounter / 3 % fountAni.getSequenceLength(zone.scale), false);
            }
            // Every sprite drawn this frame, with the hero added last.
            Vector all = joinVectors(joinVectors(joinVectors(actors, monsters), floatTexts), skillQueue);
            all.addElement(this.hero);
            Vector ground = new Vector();
            Vector top = new Vector();
            int allCount = all.size();
            // sort by y, actors drawn on top come after the ground layer
            for (int i = 0; i < allCount; i++) {
                AnimatedActor a = (AnimatedActor) all.elementAt(i);
                // Insertion sort by the vertical coordinate originX; an equal value goes before
                // the existing entry. Actors with paused set form a second group that is drawn
                // after all the others.
                if (!a.paused) {
                    int count = ground.size();
                    boolean inserted = false;
                    for (int j = 0; j < count; j++) {
                        AnimatedActor other = (AnimatedActor) ground.elementAt(j);
                        if (a.originX <= other.originX) {
                            ground.insertElementAt(a, j);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        ground.addElement(a);
                    }
                }
            }
            for (int i = 0; i < allCount; i++) {
                AnimatedActor a = (AnimatedActor) all.elementAt(i);
                if (a.paused) {
                    int count = top.size();
                    boolean inserted = false;
                    for (int j = 0; j < count; j++) {
                        AnimatedActor other = (AnimatedActor) top.elementAt(j);
                        if (a.originX <= other.originX) {
                            top.insertElementAt(a, j);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        top.addElement(a);
                    }
                }
            }
            Vector sorted = joinVectors(ground, top);
            int sortedCount = sorted.size();
            // The hero's box in screen pixels, used for the monster hit test below.
            Bounds heroBox = spriteBank.getSprite(this.hero.spriteId, this.hero.kind).getBounds(this.hero.frameIndex, this.hero.subFrame);
            heroBox.x += this.hero.originY - viewX - shiftX;
            heroBox.y += this.hero.originX - viewY - shiftY;
            for (int i = 0; i < sortedCount; i++) {
                AnimatedActor a = (AnimatedActor) sorted.elementAt(i);
                if (a.active) {
                    // Hero: draw the effect's back layer. When idle and facing left (and not
                    // hidden by the fade), the weapon is drawn before the body so it appears
                    // behind it.
                    if (a.typeId == 0 && a.kind == 1) {
                        drawEffectAnim(this.hero, g, a.originY - viewX, a.originX - viewY);
                        if (this.hero.isInGroup(0) && this.hero.frameIndex % 4 == 2 && !this.hero.isSelected) {
                            this.hero.weaponAnim.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY,
                                    a.frameIndex, a.subFrame, false);
                        }
                    } else if (a.kind == 0 || a.kind == 1) {
                        // Monster: draw the effect's back layer and its unitDef shadow. NPCs other
                        // than typeId 15 get shadow 0.
                        if (a.kind == 0) {
                            Enemy npc = findPartner(a.typeId);
                            drawEffectAnim(npc, g, a.originY - viewX, a.originX - viewY);
                            if (npc.unitDef.shadowIndex != -1) {
                                shadowAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY,
                                        npc.unitDef.shadowIndex, 0, false);
                            }
                        } else if (a.kind == 1 && a.typeId != 15) {
                            shadowAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY, 0, 0, false);
                        }
                    }
                    if (a.visible) {
                        // Sprites are skipped when their position is more than 10 px off the
                        // top-left or 20 px off the bottom-right of the screen.
                        if (a.originY - viewX >= -10 && a.originY - viewX <= canvas.screenWidth + 20
                                && a.originX - viewY >= -10 && a.originX - viewY <= canvas.screenHeight + 20) {
                            spriteBank.getSprite(a.spriteId, a.kind).draw(g, a.originY - viewX - shiftX,
                                    a.originX - viewY - shiftY, a.frameIndex, a.subFrame, false);
                        }
                    } else if (screenState == 11 && a.kind == 1) {
                        glowAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY, animStep, animFrame, false);
                    }
                    // Hero overlays: status and effect, then either the skill cast burst
                    // (fadongAni) or the hit flash (behitAni sequence 2). Both share skillCounter
                    // and run one pass at two draws per frame.
                    if (a.typeId == 0 && a.kind == 1 && !this.hero.isSelected) {
                        updateAndDrawAnim(this.hero, g, a.originY - viewX, a.originX - viewY, 30);
                        if (this.hero.skillActive) {
                            fadongAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY, 0,
                                    this.hero.skillCounter / 2, false);
                            if (this.hero.skillCounter == (fadongAni.getSequenceLength(0) - 1) * 2) {
                                this.hero.skillCounter = 0;
                                this.hero.skillActive = false;
                            } else {
                                this.hero.skillCounter++;
                            }
                        } else if (this.hero.wasHit) {
                            behitAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - 15 - shiftY, 2,
                                    this.hero.skillCounter / 2, false);
                            if (this.hero.skillCounter == (behitAni.getSequenceLength(2) - 1) * 2) {
                                this.hero.skillCounter = 0;
                                this.hero.wasHit = false;
                            } else {
                                this.hero.skillCounter++;
                            }
                        }
                        // In these groups the hero has a strike box. When none is live, the
                        // current frame's offset box is taken and moved to screen coordinates with
                        // an 8-tick life; getBoundsOffset returns null for frames that have none.
                        if (this.hero.isInGroup(2) || this.hero.isInGroup(3) || this.hero.isInGroup(4)
                                || this.hero.isInGroup(8) || this.hero.isInGroup(9) || this.hero.isInGroup(0)) {
                            if (hoverTimer == 0) {
                                hoverRect = spriteBank.getSprite(a.spriteId, a.kind).getBoundsOffset(a.frameIndex, a.subFrame);
                                if (hoverRect != null) {
                                    hoverTimer = 8;
                                    hoverRect.x += a.originY - viewX - shiftX;
                                    hoverRect.y += a.originX - viewY - shiftY;
                                }
                            }
                            if (this.hero.shineAnim != null) {
                                this.hero.shineAnim.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY, 0,
                                        frameCounter / 2 % 10, false);
                            }
                            // The weapon is drawn over the body in every case except idle facing
                            // left, which was handled before the body.
                            if (this.hero.frameIndex % 4 != 2 || !this.hero.isInGroup(0)) {
                                this.hero.weaponAnim.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY,
                                        a.frameIndex, a.subFrame, false);
                            }
                            this.hero.swordGlowAnim.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY,
                                    a.frameIndex, a.subFrame, false);
                        }
                    } else if (a.kind == 0) {
                        // Monster overlays: status and effect, then the hit spark for direction
                        // npc.direction. attackStep advances once per draw, and the spark clears
                        // after two draws per frame of its sequence.
                        Enemy npc = findPartner(a.typeId);
                        Animation anim = spriteBank.getSprite(a.spriteId, a.kind);
                        int[] spriteSize = anim.getSequenceSize(0, 0);
                        updateAndDrawAnim(npc, g, a.originY - viewX - shiftX, a.originX - viewY - shiftY, spriteSize[1]);
                        if (npc.direction >= 0 && npc.direction < behitAni.getSequenceCount()) {
                            behitAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY - spriteSize[1] / 2,
                                    npc.direction, npc.attackStep / 2, false);
                            npc.attackStep++;
                            if (npc.attackStep == behitAni.getSequenceLength(npc.direction) * 2) {
                                npc.direction = -1;
                            }
                        }
                        // the hero's attack box hits this monster
                        if (hoverRect != null && hoverTimer == 6 && npc.visible && npc.curHp > 0) {
                            Bounds npcBox = anim.getBounds(a.frameIndex, a.subFrame);
                            if ((hoverRect.width != 0 || hoverRect.height != 0)
                                    && DrawUtil.isInRect(hoverRect.x, hoverRect.y, hoverRect.width, hoverRect.height,
                                    npcBox.x + a.originY - viewX - shiftX, npcBox.y + a.originX - viewY - shiftY,
                                    npcBox.width, npcBox.height)) {
                                int damage = npc.takeDamage(this.hero.attack + this.hero.attackBonus + this.hero.attackExtra,
                                        true, this.hero.frameIndex / 4 - 2);
                                // attackExtra is spent on the first hit unless the hero is in
                                // group 9.
                                if (!this.hero.isInGroup(9) && this.hero.attackExtra != 0) {
                                    this.hero.attackExtra = 0;
                                }
                                // Negative values mark a critical hit for the floating number
                                // display; 0 draws a text cell instead of digits.
                                if (npc.critical) {
                                    damage *= -1;
                                }
                                if (damage != 0) {
                                    hitFlag = true;
                                }
                                // Every eighth overlapping hit costs the weapon (equipment[0]) one
                                // point of frameCount. At 0 it breaks: it is removed, the weapon
                                // art and stats are reloaded, and a dialog is shown. Below 10 a
                                // ticker shows the remaining value, so a weapon at 10 warns 8 hits
                                // later at 9.
                                this.hero.statusTick++;
                                if (this.hero.statusTick > 7) {
                                    this.hero.statusTick = 0;
                                    if (this.hero.equipment[0] != null) {
                                        this.hero.equipment[0].frameCount--;
                                        if (this.hero.equipment[0].frameCount == 0) {
                                            StringBuffer message = new StringBuffer(ItemTable.getItem(this.hero.equipment[0]).name)
                                                    .append(" *已损坏/ ");
                                            this.hero.equipment[0] = null;
                                            this.hero.loadWeaponAnims();
                                            this.hero.recalcStats();
                                            GameMain.instance.showMessage(message.toString());
                                        } else if (this.hero.equipment[0].frameCount < 10) {
                                            showBubble(new StringBuffer(ItemTable.getItem(this.hero.equipment[0]).name)
                                                    .append(" 耐久为 *").append(this.hero.equipment[0].frameCount)
                                                    .toString(), true);
                                        }
                                    }
                                }
                                // The monster is pushed along the hero's facing, 4 steps on a
                                // critical hit and 2 otherwise.
                                npc.moveSteps(GameMain.instance.hero.frameIndex % 4, npc.critical ? 4 : 2);
                                if (npc.curHp > 0) {
                                    npc.pushHistory(damage);
                                }
                            }
                        }
                        // the monster's attack box hits the hero
                        if (npc.isInGroup(2)) {
                            // Monster attack frames land only at moveStep 4. A hit is strong
                            // when randomUpTo(60) plus the monster's level beats defenseRating. A
                            // type 13 skill choice may add its status with a chance of
                            // fuHurt[2] percent, power fuHurt[0] and duration
                            // fuHurt[1], and only if the hero has no status yet.
                            Bounds attackBox = anim.getBoundsOffset(a.frameIndex, a.subFrame);
                            // A hero who is already dead and in the death group (7) takes no
                            // further hits.
                            if (attackBox != null && !(this.hero.curHp <= 0 && this.hero.isInGroup(7))) {
                                if ((heroBox.width != 0 || heroBox.height != 0)
                                        && DrawUtil.isInRect(heroBox.x, heroBox.y, heroBox.width, heroBox.height,
                                        attackBox.x + a.originY - viewX - shiftX, attackBox.y + a.originX - viewY - shiftY,
                                        attackBox.width, attackBox.height)
                                        && npc.moveStep == 4) {
                                    boolean strong = false;
                                    if (DrawUtil.randomUpTo(60) + npc.level > this.hero.defenseRating) {
                                        strong = true;
                                    }
                                    // Negative marks a critical hit for the floating number
                                    // display, as for monsters.
                                    int taken = this.hero.applyDamage(npc.attack + npc.attackBonus, strong);
                                    if (this.hero.critical) {
                                        taken *= -1;
                                    }
                                    if (npc.targetTile != null && npc.targetTile.type == 13 && GameMain.instance.hero.statusType == -1
                                            && taken != 0 && DrawUtil.randomUpTo(100) < npc.targetTile.fuHurt[2]) {
                                        GameMain.instance.hero.statusType = npc.targetTile.effect;
                                        GameMain.instance.hero.statusPower = npc.targetTile.fuHurt[0];
                                        GameMain.instance.hero.statusTimer = npc.targetTile.fuHurt[1];
                                    }
                                    // Any damage plays hit reaction sequence 6. At 0 HP, death
                                    // sequence 7 plays with clampAtEnd set, and findNextAction
                                    // waits for its last frame in group 7.
                                    if (taken != 0) {
                                        this.hero.playFrame(this.hero.frameIndex % 4, 6, 1);
                                        this.hero.isBlocked = false;
                                    }
                                    this.hero.pushHistory(taken);
                                    if (this.hero.curHp <= 0) {
                                        this.hero.playFrame(this.hero.frameIndex % 4, 7, 1);
                                        this.hero.clampAtEnd = true;
                                    }
                                }
                            }
                        }
                        // Death and appear animations start only after all floating numbers have
                        // cleared. A dead monster hides and plays appearAni sequence 1; at its end
                        // it turns inactive, adds to its kill counter and calls spawnEffects. Sequence
                        // 0 is the respawn appearance, after which the monster is shown again.
                        if (npc.history[0] == -1 && npc.history[1] == -1 && npc.history[2] == -1) {
                            if (npc.visible) {
                                if (npc.curHp <= 0) {
                                    npc.visible = false;
                                    npc.targetIndex = 1;
                                }
                            } else if (npc.targetIndex != -1) {
                                if (npc.deathFrame++ / 6 != 5) {
                                    appearAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY,
                                            npc.targetIndex, npc.deathFrame++ / 6, false);
                                } else {
                                    npc.deathFrame = 0;
                                    if (npc.targetIndex == 1) {
                                        npc.active = false;
                                        // The first tracked row with this monster's typeIndex
                                        // counts the kill. Untracked ids are not counted.
                                        for (int j = 0; j < blockedTiles.length; j++) {
                                            if (blockedTiles[j][0] == npc.typeIndex) {
                                                blockedTiles[j][1]++;
                                                break;
                                            }
                                        }
                                        npc.spawnEffects();
                                    } else {
                                        npc.visible = true;
                                    }
                                    npc.targetIndex = -1;
                                }
                            }
                        }
                        // HP bar as wide as the sprite's first frame: a 30 px sprite at 40 of 80
                        // HP fills 15 px. The fill colour marks a monster more than 3 levels above
                        // the hero, more than 3 below, or neither.
                        if (npc.curHp > 0) {
                            int barWidth = spriteSize[0];
                            int fill = barWidth * 100 * npc.curHp / npc.maxHp / 100;
                            g.setColor(2367050);
                            int barX = a.originY - viewX - (barWidth + 2) / 2 - shiftX;
                            int barY = a.originX - viewY - shiftY + 2;
                            g.drawRect(barX, barY, barWidth + 1, 4);
                            if (npc.level - this.hero.level > 3) {
                                g.setColor(16711680);
                            } else if (this.hero.level - npc.level > 3) {
                                g.setColor(16777215);
                            } else {
                                g.setColor(1044480);
                            }
                            g.fillRect(barX + 1, barY + 1, fill, 3);
                        }
                    }
                    // Emote icon. A fresh emote first shows sequence 0 for one frame, then its own
                    // sequence loops.
                    if (a.layer != -1) {
                        if (a.emoteFresh) {
                            motionAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY - 30, 0,
                                    frameCounter / 3 % 3, false);
                            a.emoteFresh = false;
                        } else {
                            motionAni.draw(g, a.originY - viewX - shiftX, a.originX - viewY - shiftY - 30, a.layer,
                                    frameCounter / 3 % motionAni.getSequenceLength(a.layer), false);
                        }
                    }
                }
            }
            // Count the strike box down once per frame and drop it at 0, so a new box can be
            // taken.
            if (hoverRect != null) {
                if (hoverTimer > 0) {
                    hoverTimer--;
                }
                if (hoverTimer == 0) {
                    hoverRect = null;
                }
            }
            // The top tile layer is drawn over the sprites, one tile at a time, using the same
            // offsets as the buffer.
            for (int col = this.firstTileX; col < this.firstTileX + this.tileCols; col++) {
                for (int row = this.firstTileY; row < this.firstTileY + this.tileRows; row++) {
                    map.drawTopLayer(g, this.shakeX + (col - this.firstTileX) * TileMap.tileWidth + offsetX,
                            this.shakeY + (row - this.firstTileY) * TileMap.tileHeight + offsetY, col, row);
                }
            }
            if (!effects.isEmpty()) {
                int effectCount = effects.size();
                for (int i = 0; i < effectCount; i++) {
                    AnimatedActor effect = (AnimatedActor) effects.elementAt(i);
                    spriteBank.getSprite(effect.spriteId, effect.kind).draw(g, effect.originY - viewX - shiftX,
                            effect.originX - viewY - shiftY, effect.frameIndex, effect.subFrame, false);
                }
            }
            int unitCount = GameMain.instance.unitList.size();
            for (int i = 0; i < unitCount; i++) {
                CombatUnit unit = (CombatUnit) unitList.elementAt(i);
                if (unit.visible) {
                    spriteBank.getSprite(unit.spriteId, unit.kind).draw(g, unit.originY - viewX - shiftX,
                            unit.originX - viewY - shiftY, unit.frameIndex, unit.subFrame, false);
                }
            }
            // floating damage numbers and stat gains
            for (int i = 0; i < sortedCount; i++) {
                AnimatedActor a = (AnimatedActor) sorted.elementAt(i);
                if (a.kind == 0 || a.kind == 1 && a.typeId == 0) {
                    Actor owner;
                    if (a.kind == 1) {
                        owner = this.hero;
                    } else {
                        owner = findPartner(a.typeId);
                    }
                    int[] spriteSize = spriteBank.getSprite(a.spriteId, a.kind).getSequenceSize(0, 0);
                    // history holds up to three recent values, with -1 for an empty slot. Positive
                    // values are drawn as digits, 0 as a hurtEng cell, and negative ones as their
                    // magnitude plus the other hurtEng cell. Each value drawn raises the stack by
                    // one px through historyCount.
                    for (int j = 2; j >= 0; j--) {
                        if (owner.history[j] != -1) {
                            if (owner.history[j] > 0) {
                                DrawUtil.drawImageNumber(g, hurtNumImage, a.originY - viewX - shiftX,
                                        a.originX - viewY - owner.historyCount - shiftY - spriteSize[1] - j * 5,
                                        String.valueOf(owner.history[j]), 2 - j);
                            } else if (owner.history[j] == 0) {
                                DrawUtil.drawImageCell(g, hurtEngImage, a.originY - viewX - shiftX - 17,
                                        a.originX - viewY - shiftY - 12 - spriteSize[1] - owner.historyCount - j * 5,
                                        34, 14, (2 - j) * 2);
                            } else if (owner.history[j] < 0) {
                                DrawUtil.drawImageNumber(g, hurtNumImage, a.originY - viewX - shiftX,
                                        a.originX - viewY - shiftY - spriteSize[1] - owner.historyCount - j * 5,
                                        String.valueOf(owner.history[j] * -1), 2 - j);
                                DrawUtil.drawImageCell(g, hurtEngImage, a.originY - viewX - shiftX - 17,
                                        a.originX - viewY - shiftY - 15 - spriteSize[1] - owner.historyCount - j * 5,
                                        34, 14, (2 - j) * 2 + 1);
                            }
                            owner.historyCount++;
                        }
                        // The hero's stat gains (bonusValues, -1 for empty) rise above it the same
                        // way using bonusTextOffset.
                        if (a.kind == 1 && a.typeId == 0 && this.hero.bonusValues[j] != -1) {
                            DrawUtil.drawImageCell(g, expImage, a.originY - viewX - 22 - shiftX,
                                    a.originX - viewY - shiftY - 40 - this.hero.bonusTextOffset - j * 3, 24, 7, 2);
                            DrawUtil.drawSpriteDigits(g, a.originY - viewX - 5 - shiftX,
                                    a.originX - viewY - shiftY - 40 - this.hero.bonusTextOffset - j * 3,
                                    "+" + this.hero.bonusValues[j], 2, false);
                            this.hero.bonusTextOffset++;
                        }
                    }
                    // Once the rise passes 3 px, pushRecent(-1) or pushHistory(-1) is called and
                    // the offset restarts at 0.
                    if (this.hero.bonusTextOffset > 3) {
                        this.hero.bonusTextOffset = 0;
                        this.hero.pushRecent(-1);
                    }
                    if (owner.historyCount > 3) {
                        owner.pushHistory(-1);
                        owner.historyCount = 0;
                    }
                }
            }
            this.shakeX = 0;
            this.shakeY = 0;
            // HUD gold icon and amount, then the last target's name, HP and level when the hero
            // has one.
            DrawUtil.drawImageCell(g, goldImage, 46, 29, 16, 16, 0);
            DrawUtil.drawSpriteDigits(g, 62, 34, String.valueOf(gold), 0, false);
            if (this.hero.lastTarget != null) {
                DrawUtil.drawOutlinedText(g, this.hero.lastTarget.unitDef.name, 100, 0, 16724736, 0);
                DrawUtil.drawSpriteDigits(g, 100, GameCanvas.fontHeight + 2,
                        this.hero.lastTarget.curHp + "/" + this.hero.lastTarget.maxHp, 2, false);
                DrawUtil.drawImageCell(g, expImage, 100, GameCanvas.fontHeight + 10, 24, 7, 3);
                DrawUtil.drawSpriteDigits(g, 120, GameCanvas.fontHeight + 10, String.valueOf(this.hero.lastTarget.level), 0, false);
            }
            // The bottom bar sits barHeight px above the screen bottom; its image is one px taller
            // than the area it covers.
            int barHeight = uiBarImage.getHeight() - 1;
            fightUiAni.draw(g, 0, 0, 0, 0, false);
            g.drawImage(avatarImage, 11, 11, 0);
            fightUiAni.draw(g, 0, canvas.screenHeight - barHeight, 0, 1, false);
            fightUiAni.draw(g, canvas.screenWidth, canvas.screenHeight - barHeight, 0, 2, false);
            DrawUtil.drawImageCell(g, expImage, 39, 5, 24, 7, 0);
            // HP bar is 42 px at full: curHp 50 of maxHp 100 gives 4200 x 50 / 100 / 100 = 21 px.
            drawSegmentedBar(g, 51, 7, this.hero.curHp * 4200 / this.hero.maxHp / 100, 0);
            if (goldBonusOn) {
                DrawUtil.drawSpriteDigits(g, 98, 5, "+" + goldStep, 2, false);
            }
            if (goldDelta != 0) {
                DrawUtil.drawSpriteDigits(g, 98, 5, "+" + goldDelta, 2, false);
                goldDelta = 0;
            }
            DrawUtil.drawImageCell(g, expImage, 34, 13, 24, 7, 1);
            // The curMp bar is 39 px when full.
            drawSegmentedBar(g, 48, 15, this.hero.curMp * 3900 / this.hero.maxMp / 100, 1);
            if (expBonusOn) {
                DrawUtil.drawSpriteDigits(g, 95, 13, "+" + goldStep / 2, 2, false);
            }
            DrawUtil.drawImageCell(g, expImage, 34, 22, 24, 7, 2);
            // Experience bar, 42 px when exp reaches nextLevelExp.
            drawSegmentedBar(g, 51, 24, this.hero.exp * 4200 / this.hero.nextLevelExp / 100, 2);
            DrawUtil.drawImageCell(g, expImage, 6, 34, 24, 7, 3);
            DrawUtil.drawSpriteDigits(g, 18, 34, String.valueOf(this.hero.level), 0, false);
            DrawUtil.drawImageCell(g, expImage, 30, canvas.screenHeight - 33 - barHeight, 24, 7, 4);
            DrawUtil.drawImageCell(g, expImage, canvas.screenWidth - 40, canvas.screenHeight - 33 - barHeight, 24, 7, 5);
            // A quick slot is emptied once hero.hasItems no longer accepts one of its item.
            for (int i = 0; i < 2; i++) {
                if (this.hero.quickSlots[i][0] != -1) {
                    FrameInfo item = ItemTable.newRef(this.hero.quickSlots[i][0], this.hero.quickSlots[i][1]);
                    if (this.hero.hasItems(item.roleIndex, item.stateIndex, 1)) {
                        ItemTable.drawItem(item, g, canvas.screenWidth - 40 + i * 22 - i,
                                canvas.screenHeight - 20 - barHeight + 1, false);
                    } else {
                        this.hero.quickSlots[i][0] = -1;
                    }
                }
            }
            // The four skill icons sit 21 px apart on the bottom bar.
            for (int i = 0; i < 4; i++) {
                if (this.hero.skillIds[i] != -1) {
                    MagicTable.drawIcon(this.hero.skillIds[i], g, i * 21 + 3, canvas.screenHeight - 20 - barHeight + 1);
                    // The overlay covers the bottom mpBase x 16 / (delay + 1) px of the 16 px
                    // icon: delay 9 with mpBase 5 covers the lower 8 px.
                    MagicEntry def = MagicTable.get(this.hero.skillIds[i]);
                    CombatUnit skill = Player2.skills[this.hero.skillIds[i]];
                    // cooldown overlay
                    DrawUtil.drawImageAt(g, delayImage, i * 21 + 3,
                            canvas.screenHeight - 20 + 1 - barHeight + (16 - skill.mpBase * 16 / (def.delay + 1)),
                            0, 0, 16, skill.mpBase * 16 / (def.delay + 1));
                }
            }
            // The bar image is drawn at the left, and a second copy with transform 2 is placed at
            // the right edge.
            g.drawImage(uiBarImage, 0, canvas.screenHeight - barHeight, 0);
            DrawUtil.drawImageRegion(g, uiBarImage, 0, 0, uiBarImage.getWidth(), barHeight, 2,
                    canvas.screenWidth - uiBarImage.getWidth(), canvas.screenHeight - barHeight, 20);
            // The countdown uses digit style 0 below 20, 1 from 20 to 99 and 2 from 100, and drops
            // by one per drawn frame.
            if (bonusActive) {
                int longStyle = bonusCount < 100 ? 1 : 2;
                int style = bonusCount < 20 ? 0 : longStyle;
                DrawUtil.drawSpriteDigits(g, canvas.screenWidth - 30, 0, String.valueOf(bonusCount), style, false);
                bonusCount--;
            }
            if (showArrow) {
                anniuAni.draw(g, arrowCentered ? canvas.screenWidth / 2 : canvas.screenWidth - 10, canvas.screenHeight, 0,
                        frameCounter / 5 % 2, false);
                arrowCentered = false;
            }
            drawStatusBar(g, 2);
            // Blinking markers top right when attribute or skill points are waiting to be spent.
            if (this.hero.freeAttrPoints != 0) {
                sshAni.draw(g, canvas.screenWidth - 21, 0, 0, frameCounter / 5 % 3, false);
            }
            if (this.hero.freeSkillPoints != 0) {
                sshAni.draw(g, canvas.screenWidth - 21, 8, 1, frameCounter / 5 % 3, false);
            }
            g.setColor(color);
            return;
        }
        // showSpeakBg screen: black with speakBgImage centred.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (speakBgImage != null) {
            g.drawImage(speakBgImage, (canvas.screenWidth - speakBgImage.getWidth()) / 2,
                    (canvas.screenHeight - speakBgImage.getHeight()) / 2, 0);
        }
    }

    /**
     * Scrolls the camera down by step. cameraY is restored when it would pass the map's bottom
     * edge. When the view top is inside the map, the buffer moves up by step. Once its bottom edge
     * would leave the view, the next map row is drawn into the buffer's top row, which then
     * becomes the bottom, and offsetY gains a tile height.
     */
    private void scrollDown(int step) {
        cameraY += step;
        if (cameraY > map.tilesY * TileMap.tileHeight) {
            cameraY -= step;
        } else if (cameraY > map.tilesY * TileMap.tileHeight) {
            cameraY -= step;
        } else {
            clampCamera();
            int top = cameraY - viewRows * TileMap.tileHeight / 2;
            if (top > 0 && top <= map.tilesY * TileMap.tileHeight - viewRows * TileMap.tileHeight) {
                int newOffset = offsetY - step;
                // Example with 16 px tiles, a 320 px screen and 20 view rows: the limit is 320. At
                // offsetY -14 with step 4, 21 x 16 - 18 = 318 < 320, so a row is loaded and
                // offsetY becomes 16 - 18 = -2.
                if (tileRows * TileMap.tileHeight + newOffset
                        < canvas.screenHeight - (canvas.screenHeight - viewRows * TileMap.tileHeight) / 2) {
                    int nextRow = firstTileY + 1;
                    if (tileRows + nextRow <= map.tilesY) {
                        firstTileY = nextRow;
                        if (tileBuffer == null) {
                            tileBuffer = mapImage.getGraphics();
                        }
                        // Buffer columns before tileOffsetX hold the right part of the view, so
                        // both loops map each buffer column to the correct map column of the new
                        // row.
                        for (int i = 0; i < tileOffsetX; i++) {
                            map.drawLayers(tileBuffer, TileMap.tileWidth * i, tileOffsetY * TileMap.tileHeight,
                                    firstTileX + i + (tileCols - tileOffsetX), tileRows - 1 + firstTileY);
                        }
                        for (int col = tileOffsetX; col < tileCols; col++) {
                            map.drawLayers(tileBuffer, TileMap.tileWidth * col, tileOffsetY * TileMap.tileHeight,
                                    col - tileOffsetX + firstTileX, tileRows - 1 + firstTileY);
                        }
                        tileOffsetY++;
                        if (tileOffsetY % tileRows == 0) {
                            tileOffsetY = 0;
                        }
                        // Release the Graphics until the next redraw needs it.
                        tileBuffer = null;
                        offsetY = TileMap.tileHeight + newOffset;
                    }
                } else {
                    offsetY = newOffset;
                }
            }
        }
    }

    /**
     * Scrolls by steps in direction 0 up, 1 down, 2 left, 3 right; other values do nothing.
     */
    private void moveCamera(int direction, int steps) {
        switch (direction) {
            case 0:
                scrollUp(steps);
                break;
            case 1:
                scrollDown(steps);
                break;
            case 2:
                scrollLeft(steps);
                break;
            case 3:
                scrollRight(steps);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first task whose type (element 0) and request id (element 1) match, or null.
     * Both elements are parsed from their string form.
     */
    private Vector findTask(int taskType, int requestId) {
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            Vector candidate = (Vector) tasks.elementAt(i);
            if (Integer.parseInt(candidate.elementAt(0).toString()) == taskType
                    && Integer.parseInt(candidate.elementAt(1).toString()) == requestId) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Loads /maps/<mapId>.map and rebuilds the view around the hero. It sizes the view and the
     * ring buffer, clamps the camera, fills the buffer, computes its screen offset, and then hands
     * the map id to mapRenderer. The hero position is read first, because map.load may change the
     * camera fields.
     */
    private void loadMap(int mapId) {
        this.cameraX = hero.originY;
        this.cameraY = hero.originX;
        canvas.clearKeys();
        hero.stopRepeat();
        String mapPath = new StringBuffer("/maps/").append(mapId + ".map").toString();
        int savedX = this.cameraX;
        int savedY = this.cameraY;
        map.load(mapPath);
        int screenCols;
        // Screen size in tiles, rounded up: 240 / 16 = 15 columns, and 250 px would need 16.
        if (canvas.screenWidth % TileMap.tileWidth != 0) {
            screenCols = canvas.screenWidth / TileMap.tileWidth + 1;
        } else {
            screenCols = canvas.screenWidth / TileMap.tileWidth;
        }
        int screenRows;
        if (canvas.screenHeight % TileMap.tileHeight != 0) {
            screenRows = canvas.screenHeight / TileMap.tileHeight + 1;
        } else {
            screenRows = canvas.screenHeight / TileMap.tileHeight;
        }
        // Maps less than two tiles larger than the screen are shown whole.
        if (map.tilesX - 2 < screenCols) {
            viewCols = map.tilesX;
            tileCols = map.tilesX;
        } else {
            viewCols = screenCols;
            tileCols = viewCols + 1;
        }
        if (map.tilesY - 2 < screenRows) {
            viewRows = map.tilesY;
            tileRows = map.tilesY;
        } else {
            viewRows = screenRows;
            tileRows = viewRows + 1;
        }
        tileRows = viewRows + 1;
        tileCols = viewCols + 1;
        // The buffer image is created once and reused for later maps.
        if (mapImage == null) {
            mapImage = Image.createImage(TileMap.tileWidth * tileCols, TileMap.tileHeight * tileRows);
        }
        tileBuffer = mapImage.getGraphics();
        // A hero x of -1 centres the camera on the map instead. With 16 px tiles and 30 columns
        // that is 30 x 16 / 2 + 16 = 256, and an odd column count adds half a tile.
        if (savedX == -1) {
            this.cameraX = map.tilesX * TileMap.tileWidth / 2 + TileMap.tileWidth;
            if (map.tilesX % 2 != 0) {
                this.cameraX += TileMap.tileWidth / 2;
            }
        } else {
            this.cameraX = savedX;
        }
        if (savedY == -1) {
            this.cameraY = map.tilesY * TileMap.tileHeight / 2;
            if (map.tilesY % 2 != 0) {
                this.cameraY += TileMap.tileHeight / 2;
            }
        } else {
            this.cameraY = savedY;
        }
        clampCamera();
        // Buffer starts at the tile holding viewX, one tile earlier when viewX is exactly on a
        // tile edge, then is clamped so the buffer stays inside the map. viewX 40 gives tile 2;
        // viewX 32 gives tile 1.
        firstTileX = viewX % TileMap.tileWidth != 0 ? viewX / TileMap.tileWidth : viewX / TileMap.tileWidth - 1;
        firstTileY = viewY % TileMap.tileHeight != 0 ? viewY / TileMap.tileHeight : viewY / TileMap.tileHeight - 1;
        if (firstTileX < 0) {
            firstTileX = 0;
        } else if (firstTileX > map.tilesX - tileCols) {
            firstTileX = map.tilesX - tileCols;
        }
        if (firstTileY < 0) {
            firstTileY = 0;
        } else if (firstTileY > map.tilesY - tileRows) {
            firstTileY = map.tilesY - tileRows;
        }
        fillTiles();
        // Example: viewX 40 with firstTileX 2 gives -(40 - 32) = -8, and a 256 px view on a 240 px
        // screen takes a further 8, so offsetX is -16.
        offsetX = (viewX - firstTileX * TileMap.tileWidth) * -1 - (viewCols * TileMap.tileWidth - canvas.screenWidth) / 2;
        offsetY = (viewY - firstTileY * TileMap.tileHeight) * -1 - (viewRows * TileMap.tileHeight - canvas.screenHeight) / 2;
        if (screenState == 13) {
            setProgress(10, true);
        }
        mapRenderer.loadMap(mapId);
        System.gc();
    }

    /**
     * Scrolls the camera up by step. The move is undone when cameraY would go below 0 or the
     * hero's box would pass the map's top. When the buffer's top edge would come into view, the
     * map row above is drawn into the buffer row just before the wrap point, which becomes the new
     * top, and offsetY drops by a tile.
     */
    private void scrollUp(int step) {
        this.cameraY -= step;
        if (this.cameraY < 0) {
            this.cameraY += step;
        } else {
            Bounds heroBox = spriteBank.getSprite(hero.spriteId, hero.kind).getBounds(hero.frameIndex, hero.subFrame);
            if (heroBox.y + this.cameraY < 0) {
                this.cameraY += step;
            } else {
                clampCamera();
                int top = this.cameraY - viewRows * TileMap.tileHeight / 2;
                if (top >= 0 && top < map.tilesY * TileMap.tileHeight - viewRows * TileMap.tileHeight) {
                    int newOffset = offsetY + step;
                    // Example with no margin: offsetY -2 and step 4 give 2 > 0, so a row is loaded
                    // and offsetY becomes 2 - 16 = -14.
                    if (newOffset > (canvas.screenHeight - viewRows * TileMap.tileHeight) / 2) {
                        int prevRow = firstTileY - 1;
                        if (prevRow >= 0) {
                            firstTileY = prevRow;
                            tileOffsetY--;
                            if (tileOffsetY < 0) {
                                tileOffsetY = tileRows - 1;
                            }
                            if (tileBuffer == null) {
                                tileBuffer = mapImage.getGraphics();
                            }
                            for (int i = 0; i < tileOffsetX; i++) {
                                map.drawLayers(tileBuffer, TileMap.tileWidth * i, tileOffsetY * TileMap.tileHeight,
                                        firstTileX + i + (tileCols - tileOffsetX), firstTileY);
                            }
                            for (int col = tileOffsetX; col < tileCols; col++) {
                                map.drawLayers(tileBuffer, TileMap.tileWidth * col, tileOffsetY * TileMap.tileHeight,
                                        col - tileOffsetX + firstTileX, firstTileY);
                            }
                            tileBuffer = null;
                            offsetY = newOffset - TileMap.tileHeight;
                        }
                    } else {
                        offsetY = newOffset;
                    }
                }
            }
        }
    }

    /**
     * Scrolls the camera right by step. The move is undone when the camera or the hero's box would
     * pass the map's right edge. Otherwise the buffer shifts left, and once its right edge would
     * enter the view the next map column is drawn at the wrap point and offsetX gains a tile.
     */
    private void scrollRight(int step) {
        cameraX += step;
        if (cameraX > map.tilesX * TileMap.tileWidth) {
            cameraX -= step;
        } else {
            Bounds heroBox = spriteBank.getSprite(hero.spriteId, hero.kind).getBounds(hero.frameIndex, hero.subFrame);
            int left = cameraX + heroBox.x;
            if (heroBox.width + left > map.tilesX * TileMap.tileWidth) {
                cameraX -= step;
            } else {
                clampCamera();
                int start = cameraX - viewCols * TileMap.tileWidth / 2;
                if (start > 0 && start <= map.tilesX * TileMap.tileWidth - viewCols * TileMap.tileWidth) {
                    int newOffset = offsetX - step;
                    if (tileCols * TileMap.tileWidth + newOffset
                            < canvas.screenWidth - (canvas.screenWidth - viewCols * TileMap.tileWidth) / 2) {
                        int nextCol = firstTileX + 1;
                        if (tileCols + nextCol <= map.tilesX) {
                            firstTileX = nextCol;
                            if (tileBuffer == null) {
                                tileBuffer = mapImage.getGraphics();
                            }
                            // Buffer rows before tileOffsetY hold the bottom part of the view, so
                            // each buffer row is matched to its map row in the new column.
                            for (int i = 0; i < this.tileOffsetY; i++) {
                                map.drawLayers(tileBuffer, tileOffsetX * TileMap.tileWidth, TileMap.tileHeight * i,
                                        tileCols - 1 + firstTileX, firstTileY + i + (tileRows - this.tileOffsetY));
                            }
                            for (int row = this.tileOffsetY; row < tileRows; row++) {
                                map.drawLayers(tileBuffer, tileOffsetX * TileMap.tileWidth, TileMap.tileHeight * row,
                                        tileCols - 1 + firstTileX, row - this.tileOffsetY + firstTileY);
                            }
                            tileOffsetX++;
                            if (tileOffsetX % tileCols == 0) {
                                tileOffsetX = 0;
                            }
                            tileBuffer = null;
                            offsetX = TileMap.tileWidth + newOffset;
                        }
                    } else {
                        offsetX = newOffset;
                    }
                }
            }
        }
    }

    /**
     * Scrolls the camera left by step. The move is undone when cameraX would go below 0 or the
     * hero's box would pass the left edge. Once the buffer's left edge would enter the view, the
     * previous map column is drawn into the buffer column just before the wrap point and offsetX
     * drops by a tile.
     */
    private void scrollLeft(int step) {
        int pass = 0;
        this.cameraX -= step;
        if (this.cameraX < 0) {
            this.cameraX += step;
        } else {
            Bounds heroBox = spriteBank.getSprite(hero.spriteId, hero.kind).getBounds(hero.frameIndex, hero.subFrame);
            if (heroBox.x + this.cameraX < 0) {
                this.cameraX += step;
            } else {
                clampCamera();
                int start = this.cameraX - viewCols * TileMap.tileWidth / 2;
                if (start >= 0 && start < map.tilesX * TileMap.tileWidth - viewCols * TileMap.tileWidth) {
                    int newOffset = offsetX + step;
                    if (newOffset > (canvas.screenWidth - viewCols * TileMap.tileWidth) / 2) {
                        int prevCol = firstTileX - 1;
                        if (prevCol >= 0) {
                            firstTileX = prevCol;
                            tileOffsetX--;
                            if (tileOffsetX < 0) {
                                tileOffsetX = tileCols - 1;
                            }
                            if (tileBuffer == null) {
                                tileBuffer = mapImage.getGraphics();
                            }
                            for (int once = 0; once <= 0; once++) {
                                for (int i = 0; i < this.tileOffsetY; i++) {
                                    map.drawLayers(tileBuffer, tileOffsetX * TileMap.tileWidth, TileMap.tileHeight * i,
                                            firstTileX, firstTileY + i + (tileRows - this.tileOffsetY));
                                }
                            }
                            for (; pass <= 0; pass++) {
                                for (int row = this.tileOffsetY; row < tileRows; row++) {
                                    map.drawLayers(tileBuffer, tileOffsetX * TileMap.tileWidth, TileMap.tileHeight * row,
                                            firstTileX, row - this.tileOffsetY + firstTileY);
                                }
                            }
                            tileBuffer = null;
                            offsetX = newOffset - TileMap.tileWidth;
                        }
                    } else {
                        offsetX = newOffset;
                    }
                }
            }
        }
    }

    /**
     * Returns the first monster with this typeId, or null. renderWorld uses it to get the Enemy
     * behind a kind 0 sprite.
     */
    private Enemy findPartner(int typeId) {
        int size = monsters.size();
        for (int i = 0; i < size; i++) {
            if (((Enemy) monsters.elementAt(i)).typeId == typeId) {
                return (Enemy) monsters.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Resolves a script actor: 0 is the hero, otherwise the first NPC with the typeId, or null.
     */
    private Actor findEntity(int typeId) {
        if (typeId != 0) {
            int size = actors.size();
            for (int i = 0; i < size; i++) {
                if (((Actor) actors.elementAt(i)).typeId == typeId) {
                    return (Actor) actors.elementAt(i);
                }
            }
            return null;
        }
        return hero;
    }

    /**
     * Makes the task with id taskId (element 2) the running one, starting from its first command
     * on a later tick. If several tasks share the id the last one wins, and none found leaves
     * pendingPath null.
     */
    private void selectTask(int taskId) {
        clearPath();
        Vector found = null;
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            found = Integer.parseInt(((Vector) tasks.elementAt(i)).elementAt(2).toString()) == taskId
                    ? (Vector) tasks.elementAt(i) : found;
        }
        pendingPath = found;
    }

    /**
     * Loads the shared HUD images only where still null, and builds the two prompt animations anew
     * on every call.
     */
    static void loadImages() {
        goldImage = DrawUtil.loadImageIfNull(goldImage, "/gold.png");
        talkImage = DrawUtil.loadImageIfNull(talkImage, "/talk.png");
        jiao1Image = DrawUtil.loadImageIfNull(jiao1Image, "/jiao1.png");
        jiao2Image = DrawUtil.loadImageIfNull(jiao2Image, "/jiao2.png");
        jiao3Image = DrawUtil.loadImageIfNull(jiao3Image, "/jiao3.png");
        arrowImage = DrawUtil.loadImageIfNull(arrowImage, "/arrow.png");
        smallNumImage = DrawUtil.loadImageIfNull(smallNumImage, "/smallNum.png");
        expImage = DrawUtil.loadImageIfNull(expImage, "/exp.png");
        pageImage = DrawUtil.loadImageIfNull(pageImage, "/page.png");
        pointAni = new Animation("/point.ani");
        anniuAni = new Animation("/anniu.ani");
    }

    /**
     * State 4 keys; only 16, 4096 and 64 act. The first press jumps the typewriter to the end of
     * the current line, and the next tick completes it. Later presses scroll one line while lines
     * remain below the window, and at the end clear the speaker's emote and close the talk. The
     * key is cleared in every case so one press acts once.
     */
    private void advanceText() {
        if (GameCanvas.stickyKeys == 16 || GameCanvas.stickyKeys == 4096 || GameCanvas.stickyKeys == 64) {
            if (textCharIndex < wrapLines[textLineIndex].length() - 1) {
                textCharIndex = wrapLines[textLineIndex].length() - 1;
            } else if (textStartLine + textLines < wrapLines.length) {
                textStartLine++;
            } else {
                if (speakerId != 0) {
                    int size = actors.size();
                    for (int i = 0; i < size; i++) {
                        Actor a = (Actor) actors.elementAt(i);
                        if (a.typeId == speakerId) {
                            a.layer = -1;
                            break;
                        }
                    }
                } else {
                    hero.layer = -1;
                }
                popState();
            }
        }
        canvas.clearKeys();
    }

    /**
     * Redraws the whole buffer from (firstTileX, firstTileY), stopping at the map's right and
     * bottom edges, and resets the wrap point to 0 so buffer and view line up again.
     */
    private void fillTiles() {
        for (int i = 0; i < tileCols; i++) {
            for (int j = 0; j < tileRows && firstTileX + i < map.tilesX && firstTileY + j < map.tilesY; j++) {
                map.drawLayers(tileBuffer, TileMap.tileWidth * i, TileMap.tileHeight * j, firstTileX + i, firstTileY + j);
            }
        }
        tileBuffer = null;
        tileOffsetX = 0;
        tileOffsetY = 0;
    }

    /**
     * Places the view centred on the camera, clamped to the map. A 240 px view with cameraX 100
     * gives -20, clamped to 0; when the view is as large as the map both bounds are 0.
     */
    private void clampCamera() {
        viewX = cameraX - viewCols * TileMap.tileWidth / 2;
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX > map.tilesX * TileMap.tileWidth - viewCols * TileMap.tileWidth) {
            viewX = map.tilesX * TileMap.tileWidth - viewCols * TileMap.tileWidth;
        }
        viewY = cameraY - viewRows * TileMap.tileHeight / 2;
        if (viewY < 0) {
            viewY = 0;
        } else if (viewY > map.tilesY * TileMap.tileHeight - viewRows * TileMap.tileHeight) {
            viewY = map.tilesY * TileMap.tileHeight - viewRows * TileMap.tileHeight;
        }
    }

    /**
     * Fire-key pickup of kind 0 drops under the hero. Returns true when one was taken and logs
     * {scene, lifetime} in rewardLog. The first overlapping drop decides: if it is not kind 0,
     * false is returned at once.
     */
    private boolean collectNearbyLoot() {
        // Scans the drops and acts on the first one whose 16 x 16 box overlaps the hero's.
        int size = loot.size();
        int i = 0;
        while (i < size) {
            Effect pickup = (Effect) loot.elementAt(i);
            if (!DrawUtil.isInRect(pickup.x, pickup.y, 16, 16, instance.hero.originY, instance.hero.originX, 16, 16)) {
                i++;
                continue;
            }
            if (pickup.kind != 0) {
                return false;
            }
            int[] pair = {currentScene, pickup.lifetime};
            rewardLog.addElement(pair);
            loot.removeElementAt(i);
            grantItems(pickup.spriteId, pickup.spriteFrame, 1, false);
            return true;
        }
        return false;
    }

    /**
     * State 9 tick. Phases 0, 2 and 4 grow the blocks by 1 px per tick until stripeSize passes
     * stripeStep (21 ticks for step 20), and 1, 3 and 5 shrink them until it is below 0. Phases 6
     * and 8 start one more column per tick and widen started columns by 5, setting any column
     * wider than 30 to stripeStep. Phases 7 and 9 narrow columns the same way. 6 and 7 work left
     * to right, 8 and 9 right to left. The state pops when the pattern finishes.
     */
    private void updateMoveMode() {
        boolean done = false;
        switch (phase) {
            case 0:
            case 2:
            case 4:
                stripeSize++;
                if (stripeSize > stripeStep) {
                    done = true;
                }
                break;
            case 1:
            case 3:
            case 5:
                stripeSize--;
                if (stripeSize < 0) {
                    done = true;
                }
                break;
            case 6:
                for (int i = 0; i < stripeWidths.length; i++) {
                    if (stripeWidths[i] > 30) {
                        stripeWidths[i] = stripeStep;
                    } else {
                        if (stripeWidths[i] == 0) {
                            stripeWidths[i] += 5;
                            break;
                        }
                        stripeWidths[i] += 5;
                    }
                }
                if (stripeWidths[stripeWidths.length - 1] == stripeStep) {
                    done = true;
                }
                break;
            case 7:
                for (int i = 0; i < stripeWidths.length; i++) {
                    if (stripeWidths[i] <= 0) {
                        stripeWidths[i] = 0;
                    } else {
                        if (stripeWidths[i] == stripeStep) {
                            stripeWidths[i] -= 5;
                            break;
                        }
                        stripeWidths[i] -= 5;
                    }
                }
                if (stripeWidths[stripeWidths.length - 1] == 0) {
                    done = true;
                }
                break;
            case 8:
                for (int i = stripeWidths.length - 1; i >= 0; i--) {
                    if (stripeWidths[i] > 30) {
                        stripeWidths[i] = stripeStep;
                    } else {
                        if (stripeWidths[i] == 0) {
                            stripeWidths[i] += 5;
                            break;
                        }
                        stripeWidths[i] += 5;
                    }
                }
                if (stripeWidths[0] == stripeStep) {
                    done = true;
                }
                break;
            case 9:
                for (int i = stripeWidths.length - 1; i >= 0; i--) {
                    if (stripeWidths[i] <= 0) {
                        stripeWidths[i] = 0;
                    } else {
                        if (stripeWidths[i] == stripeStep) {
                            stripeWidths[i] -= 5;
                            break;
                        }
                        stripeWidths[i] -= 5;
                    }
                }
                if (stripeWidths[0] == 0) {
                    done = true;
                }
                break;
            default:
                break;
        }
        if (done) {
            popState();
        }
    }

    /**
     * Drops all script and world state (queues, tasks, actors, drops, logs) and asks the canvas
     * for screen 1 through GameCanvas.nextScreen. It switches music to track 0 when track 1 is
     * current. Opcode 42 and cancelling purchase 8 use it.
     */
    public final void resetState() {
        hintQueue.removeAllElements();
        msgQueue.removeAllElements();
        scrollLines = null;
        bubbleText = null;
        traps.removeAllElements();
        tasks.removeAllElements();
        pendingPath = null;
        pendingTarget = null;
        pendingPos.removeAllElements();
        visitedList.removeAllElements();
        actors.removeAllElements();
        monsters.removeAllElements();
        floatTexts.removeAllElements();
        hero.effectId = -1;
        skillQueue.removeAllElements();
        unitList.removeAllElements();
        tempList.removeAllElements();
        loot.removeAllElements();
        rewardLog.removeAllElements();
        scheduleList.removeAllElements();
        if (MusicPlayer.currentTrack == 1) {
            music.play((byte) 0, -1);
        }
        GameCanvas.nextScreen = 1;
    }

    /**
     * Returns 1 when the actor, moved speed px in dir (0 up, 1 down, 2 left, 3 right, 4 up-left, 5
     * up-right, 6 down-left, 7 down-right), would overlap the hero or a monster, or leave the map.
     * It also returns 1 when it would touch a layer 0 tile of 0 or any tile whose map value is
     * non-zero in a layer other than the last; otherwise 0. Any other dir tests the current
     * position.
     */
    final int isBlocked(Actor act, int dir) {
        int result = 0;
        int nx = act.originY;
        int ny = act.originX;
        Bounds box = spriteBank.getSprite(act.spriteId, act.kind).getBounds(act.frameIndex, act.subFrame);
        switch (dir) {
            case 0:
                ny -= act.speed;
                break;
            case 1:
                ny += act.speed;
                break;
            case 2:
                nx -= act.speed;
                break;
            case 3:
                nx += act.speed;
                break;
            case 4:
                ny -= act.speed;
                nx -= act.speed;
                break;
            case 5:
                ny -= act.speed;
                nx += act.speed;
                break;
            case 6:
                ny += act.speed;
                nx -= act.speed;
                break;
            case 7:
                ny += act.speed;
                nx += act.speed;
                break;
            default:
                break;
        }
        if (!collidesWithUnits(act, nx, ny)) {
            int[][] cells = tilesCovered(nx + box.x, ny + box.y, box.width, box.height);
            for (int i = 0; i < cells.length; i++) {
                if (cells[i][0] < 0 || cells[i][0] >= map.tilesX || cells[i][1] < 0 || cells[i][1] >= map.tilesY) {
                    return 1;
                }
                for (int layer = 0; layer < map.layers.length - 1; layer++) {
                    short tile = map.layers[layer][cells[i][0]][cells[i][1]];
                    if (layer == 0 && tile == 0) {
                        return 1;
                    }
                    if (map.getTileValue(tile) != 0) {
                        return 1;
                    }
                }
            }
            return result;
        }
        return 1;
    }

    /**
     * Tears the screen down: releases the sprite cache, nulls the lists, map and art, and clears
     * instance so the next getInstance builds a fresh GameMain. Static HUD images and hero are not
     * cleared.
     */
    @Override
    public final void update() {
        actors = null;
        monsters = null;
        floatTexts = null;
        skillQueue = null;
        unitList = null;
        tempList = null;
        loot = null;
        rewardLog = null;
        scheduleList = null;
        effects = null;
        map = null;
        spriteBank.releaseAll();
        blockedTiles = null;
        mapRenderer = null;
        traps = null;
        tasks = null;
        pendingPath = null;
        pendingTarget = null;
        pendingPos = null;
        visitedList = null;
        motionAni = null;
        fountAni = null;
        fightUiAni = null;
        appearAni = null;
        glowAni = null;
        boxAni = null;
        behitAni = null;
        fadongAni = null;
        mbehitAni = null;
        upAni = null;
        sshAni = null;
        bloodImage = null;
        delayImage = null;
        hurtNumImage = null;
        hurtEngImage = null;
        uiBarImage = null;
        shadowAni = null;
        avatarImage = null;
        mapImage = null;
        instance = null;
    }

    /**
     * Draws the current state and then the overlays: modal dialog, top banner, bottom ticker,
     * scroll box, purchase bar. An overlay whose content has run out clears its flag and returns,
     * which skips the overlays after it for that frame.
     */
    @Override
    public final void render(Graphics g) {
        switch (screenState) {
            case 1:
            case 5:
            case 6:
            case 11:
                renderWorld(g);
                break;
            case 4: {
                renderWorld(g);
                int boxHeight = lineHeight * 2 + 10;
                g.setColor(15653010);
                // the dialog box grows over the first three frames
                if (talkStep == 0) {
                    DrawUtil.drawBevelBox(g, (canvas.screenWidth - 4) / 8 * 3 + 2, canvas.screenHeight - boxHeight / 8 * 3,
                            (canvas.screenWidth - 4) / 4, boxHeight / 4, true, 3);
                    talkStep++;
                    break;
                }
                if (talkStep == 1) {
                    DrawUtil.drawBevelBox(g, (canvas.screenWidth - 4) / 4 + 2, canvas.screenHeight - boxHeight / 4 * 3,
                            (canvas.screenWidth - 4) / 2, boxHeight / 2, true, 3);
                    talkStep++;
                    break;
                }
                if (talkStep == 2) {
                    DrawUtil.drawBevelBox(g, (canvas.screenWidth - 4) / 8 + 2, canvas.screenHeight - boxHeight / 8 * 7,
                            (canvas.screenWidth - 4) / 4 * 3, boxHeight / 4 * 3, true, 3);
                    talkStep++;
                    break;
                }
                // Full talk box: background, the talk image at both corners, then the portrait and
                // name box on opposite sides.
                g.setColor(15653010);
                g.fillRect(0, canvas.screenHeight - boxHeight, canvas.screenWidth, boxHeight);
                g.drawImage(talkImage, canvas.screenWidth - talkImage.getWidth() - 4,
                        canvas.screenHeight - 3 - talkImage.getHeight(), 0);
                DrawUtil.drawImageRegion(g, talkImage, 0, 0, talkImage.getWidth(), talkImage.getHeight(), 2, 4,
                        canvas.screenHeight - 3 - talkImage.getHeight(), 0);
                DrawUtil.drawBevelBox(g, 0, canvas.screenHeight - boxHeight, canvas.screenWidth, boxHeight, false, 2);
                if (headImage != null) {
                    g.drawImage(headImage, speakerId == 0 ? 0 : canvas.screenWidth - headImage.getWidth(),
                            canvas.screenHeight - boxHeight - headImage.getHeight(), 0);
                }
                if (!speakerName.equals("")) {
                    g.setColor(15653010);
                    g.fillRect(speakerId != 0 ? 0 : canvas.screenWidth - GameCanvas.font.stringWidth(speakerName) - 10 - 1,
                            canvas.screenHeight - boxHeight - GameCanvas.fontHeight - 7,
                            GameCanvas.font.stringWidth(speakerName) + 10, GameCanvas.fontHeight + 6);
                    DrawUtil.drawBevelBox(g,
                            speakerId != 0 ? 0 : canvas.screenWidth - GameCanvas.font.stringWidth(speakerName) - 10 - 1,
                            canvas.screenHeight - boxHeight - GameCanvas.fontHeight - 7,
                            GameCanvas.font.stringWidth(speakerName) + 10, GameCanvas.fontHeight + 6, false, 3);
                    g.setColor(87, 234, 188);
                    DrawUtil.drawOutlinedText(g, speakerName,
                            speakerId != 0 ? 6 : canvas.screenWidth - GameCanvas.font.stringWidth(speakerName) - 4,
                            canvas.screenHeight - boxHeight - GameCanvas.fontHeight - 4, 10014310, 3154176);
                }
                // Earlier visible lines are drawn whole; the current line is cut at textCharIndex.
                if (wrapLines != null) {
                    g.setColor(0);
                    for (int line = this.textStartLine; line <= textLineIndex; line++) {
                        DrawUtil.drawColoredText(g,
                                line == textLineIndex ? wrapLines[textLineIndex].substring(0, textCharIndex) : wrapLines[line],
                                10, canvas.screenHeight - boxHeight + 5 + lineHeight * (line - this.textStartLine), 0);
                    }
                    if (showArrow) {
                        anniuAni.draw(g, canvas.screenWidth - 10, canvas.screenHeight, 0, frameCounter / 5 % 2, false);
                    }
                }
                break;
            }
            case 7:
                bagMenu.render(g);
                break;
            case 8: {
                renderWorld(g);
                // Choice menu centred vertically, entries centred, pointer just right of the
                // selected label.
                int boxHeight = menuItems.length * lineHeight + 10;
                DrawUtil.drawBevelBox(g, 0, (canvas.screenHeight - boxHeight) / 2, canvas.screenWidth, boxHeight, true, 2);
                for (int i = 0; i < menuItems.length; i++) {
                    DrawUtil.drawOutlinedText(g, menuItems[i], (canvas.screenWidth - GameCanvas.font.stringWidth(menuItems[i])) / 2,
                            (canvas.screenHeight - boxHeight) / 2 + 5 + lineHeight * i, 0, 16777215);
                }
                int pointerX = canvas.screenWidth / 2 + GameCanvas.font.stringWidth(menuItems[menuIndex]) / 2 + 10;
                int pointerY = (canvas.screenHeight - boxHeight) / 2 + 10;
                pointAni.draw(g, pointerX, menuIndex * lineHeight + pointerY, 0, frameCounter / 3 % 3, false);
                break;
            }
            case 9:
                renderWorld(g);
                // Patterns 0 and 1 are a grid of stripeSize squares, 2 and 3 vertical bars, 4 and
                // 5 horizontal bars, and 6 to 9 vertical bars with per-column widths, all at
                // stripeStep spacing.
                switch (phase) {
                    case 0:
                    case 1:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= stripeCols; i++) {
                            for (int j = 0; j <= stripeRows; j++) {
                                g.fillRect(stripeStep * i - stripeStep / 2, stripeStep * j - stripeStep / 2, stripeSize, stripeSize);
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= stripeCols; i++) {
                            g.fillRect(stripeStep * i - stripeStep / 2, 0, stripeSize, canvas.screenHeight);
                        }
                        break;
                    case 4:
                    case 5:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i <= stripeRows; i++) {
                            g.fillRect(0, stripeStep * i - stripeStep / 2, canvas.screenWidth, stripeSize);
                        }
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        g.setColor(0, 0, 0);
                        for (int i = 0; i < stripeCols; i++) {
                            g.fillRect(stripeStep * i - stripeStep / 2, 0, stripeWidths[i], canvas.screenHeight);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                menu.draw(g);
                break;
            case 12: {
                // shopMenu draws only while its owner has uiBgImage; the shop's own buttons use
                // amount as the selection.
                LevelTable shop = this.shopMenu;
                if (shop.owner.uiBgImage != null) {
                    g.drawImage(shop.owner.uiBgImage, 0, 0, 0);
                    DrawUtil.layoutButtons(shop.descriptions, g, shop.amount, 0, 0, canvas.screenWidth, canvas.screenHeight);
                    drawStatusBar(g, 0);
                }
                break;
            }
            case 13: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                int boxWidth = canvas.screenWidth;
                int boxY = (canvas.screenHeight - 30 >> 1) - 30;
                g.setColor(255, 255, 255);
                g.drawString("装载中", canvas.getWidth() - GameCanvas.font.stringWidth("装载中") >> 1,
                        boxY - GameCanvas.font.getHeight() - 5, 0);
                DrawUtil.drawBevelBox(g, 3, boxY, boxWidth, 30, true, 2);
                // Loading bar: the fill is (barWidth - 6) x progressValue / 100, so a 240 px
                // screen at 50 fills 107 px.
                int barWidth = canvas.screenWidth - 20;
                int barY = (canvas.screenHeight - 10 >> 1) - 30;
                g.setColor(5386497);
                g.fillRect(10, barY, barWidth, 10);
                g.setColor(12191766);
                g.fillRect(13, barY + 1, (int) ((long) ((barWidth - 6) * 100) * progressValue / 100L / 100L), 8);
                int textY = barY + 15 + 10;
                g.setColor(255, 255, 255);
                // Tip lines centred under the bar.
                if (hintLines != null) {
                    for (int i = 0; i < hintLines.length; i++) {
                        DrawUtil.drawColoredText(g, hintLines[i], canvas.getWidth() - GameCanvas.font.stringWidth(hintLines[i]) >> 1,
                                textY, 0);
                        textY += GameCanvas.font.getHeight();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Modal dialog: shows the first queued box until a key removes it in resume; the world
        // does not tick while it is open.
        if (dialogOpen) {
            if (hintQueue.isEmpty()) {
                dialogOpen = false;
                return;
            }
            String[] lines = (String[]) hintQueue.elementAt(0);
            DrawUtil.drawBevelBox(g, -1, (canvas.screenHeight - lineHeight * lines.length - 10) / 2, canvas.screenWidth,
                    lineHeight * lines.length + 10, true, 3);
            g.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                DrawUtil.drawColoredText(g, lines[i], (canvas.screenWidth - GameCanvas.font.stringWidth(lines[i])) / 2,
                        (canvas.screenHeight - lineHeight * lines.length - 10) / 2 + 5 + lineHeight * i, 0);
            }
        }
        // Top banner. It slides down 2 px per frame to lineHeight + 10, holds until textDelay
        // counts down, then slides out; the next queued message restarts with a hold of 4. With
        // lineHeight 14 the slide in takes 12 frames.
        if (messageOpen) {
            if (msgQueue.isEmpty()) {
                messageOpen = false;
                return;
            }
            String msg = msgQueue.elementAt(0).toString();
            // slide in, hold for a few frames, then slide out
            if (textDelay > 0) {
                msgOffset += 2;
                if (msgOffset > lineHeight + 10) {
                    msgOffset = lineHeight + 10;
                    textDelay--;
                }
            } else {
                msgOffset -= 2;
                if (msgOffset < 0) {
                    msgQueue.removeElementAt(0);
                    textDelay = 4;
                    msgOffset = 0;
                }
            }
            DrawUtil.drawBevelBox(g, 0, msgOffset - (lineHeight + 10), canvas.screenWidth, lineHeight + 10, true, 3);
            g.setColor(0);
            DrawUtil.drawColoredText(g, msg, (canvas.screenWidth - GameCanvas.font.stringWidth(msg)) / 2,
                    msgOffset - lineHeight - 5, 0);
        }
        // Bottom ticker: the box rises, the text moves left bubbleSpeed px per frame until it is
        // 10 px past its own width off the left edge, then the box drops and the ticker closes.
        // The clip keeps the text inside 10 px margins.
        if (bubbleOpen) {
            if (bubbleText == null) {
                bubbleOpen = false;
                return;
            }
            if (bubbleX == canvas.screenWidth) {
                bubbleOffset += 2;
                if (bubbleOffset > lineHeight + 10) {
                    bubbleOffset = lineHeight + 10;
                    bubbleX -= bubbleSpeed;
                }
            } else if (bubbleX > -(bubbleWidth + 10)) {
                bubbleX -= bubbleSpeed;
            } else {
                bubbleX -= bubbleSpeed;
                bubbleOffset -= 2;
                if (bubbleOffset < 0) {
                    bubbleOffset = 0;
                    bubbleText = null;
                    bubbleOpen = false;
                    return;
                }
            }
            DrawUtil.drawBevelBox(g, 0, canvas.screenHeight - bubbleOffset, canvas.screenWidth, lineHeight + 10, true, 3);
            g.setColor(0);
            g.setClip(10, 0, canvas.screenWidth - 20, canvas.screenHeight);
            DrawUtil.drawColoredText(g, bubbleText, bubbleX, canvas.screenHeight - lineHeight - 5, 0);
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        }
        // Scroll box: it rises to three lines while the text waits just below the screen, then the
        // text moves up scrollSpeed px per frame. Once the text is more than (lines + 3) x
        // (lineHeight + 4) px above the bottom the box lowers and closes. For 5 lines of height 14
        // that is 144 px.
        if (scrollOpen) {
            if (scrollLines == null) {
                scrollOpen = false;
                return;
            }
            if (scrollOffset < lineHeight * 3 && scrollY == canvas.screenHeight) {
                scrollOffset += 4;
            } else if (scrollY >= canvas.screenHeight - (scrollLines.length + 3) * (lineHeight + 4)) {
                scrollY -= scrollSpeed;
            } else {
                scrollOffset -= 4;
                if (scrollOffset <= 0) {
                    scrollLines = null;
                    scrollOpen = false;
                    return;
                }
            }
            DrawUtil.drawBevelBox(g, 0, canvas.screenHeight - scrollOffset, canvas.screenWidth, scrollOffset, true, 3);
            g.setColor(0);
            g.setClip(10, canvas.screenHeight - lineHeight * 3 + 5, canvas.screenWidth, lineHeight * 3 - 10);
            for (int i = 0; i < scrollLines.length; i++) {
                DrawUtil.drawColoredText(g, scrollLines[i], 10, scrollY + (lineHeight + 4) * i, 0);
            }
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        }
        // A purchase prompt is open: show its text whenever buildPromptText returns one, and draw
        // the two soft-key labels on a black strip at the bottom.
        if (SmsSender.currentId != -1) {
            String prompt = SmsSender.buildPromptText(SmsSender.currentId, null);
            if (prompt != null) {
                showMessage(prompt);
            }
            g.setColor(0);
            g.fillRect(0, canvas.screenHeight - GameCanvas.fontHeight, canvas.screenWidth, GameCanvas.fontHeight);
            g.setColor(16777215);
            g.drawString("返回", canvas.screenWidth - GameCanvas.font.stringWidth("返回"),
                    canvas.screenHeight - GameCanvas.fontHeight, 0);
            g.setColor(16711680);
            g.drawString("点播", 0, canvas.screenHeight - GameCanvas.fontHeight, 0);
        }
    }

    // Places the drop on the nearest free tile, searching outward in square rings.
    public final void addPickup(Effect drop) {
        // The drop's own 16 px cell is used if no other drop is in it. Otherwise the search walks
        // rings around it: steps 1 to 8 cover the ring of radius 1, starting at the top-left
        // corner. The inner loop looks only for a free map tile, and the outer loop checks that
        // tile against other drops again, continuing further out when taken. Both loops end if
        // GameCanvas.running turns false.
        int size = loot.size();
        int step = 1;
        while (GameCanvas.running) {
            boolean free = true;
            for (int i = 0; i < size; i++) {
                Effect other = (Effect) loot.elementAt(i);
                if (drop.x / 16 == other.x / 16 && drop.y / 16 == other.y / 16) {
                    free = false;
                    break;
                }
            }
            if (free) {
                loot.addElement(drop);
                return;
            }
            int col = drop.x / 16;
            int row = drop.y / 16;
            while (GameCanvas.running) {
                int ring = 3;
                int radius = 1;
                while (step > ring * ring) {
                    ring += 2;
                    radius++;
                }
                // Example: step 1 gives pos 0, side 0, so tile (col - 1, row - 1); step 3 gives
                // pos 2, side 1, so tile (col - 1, row + 1).
                int pos = step - (ring - 2) * (ring - 2);
                int side = pos / (ring - 1);
                ring--;
                int along = pos % ring;
                int tileY;
                int tileX;
                switch (side) {
                    case 0:
                        tileX = col - radius;
                        tileY = row - radius + along;
                        break;
                    case 1:
                        tileY = radius + row;
                        tileX = col - radius + along;
                        break;
                    case 2:
                        tileX = col + radius;
                        tileY = radius + row - along;
                        break;
                    case 3:
                        tileY = row - radius;
                        tileX = col + radius - along;
                        break;
                    default:
                        tileY = row;
                        tileX = col;
                        break;
                }
                if (isTileBlocked(tileX, tileY) == 0) {
                    drop.x = tileX * 16;
                    drop.y = tileY * 16;
                    break;
                }
                step++;
            }
            step++;
        }
    }

    /**
     * Queues a dialog box wrapped to the screen width minus 40. The world tick stops until every
     * box has been dismissed by a key.
     */
    public final void showMessage(String str) {
        hintQueue.addElement(DrawUtil.wrapText(str, GameMain.canvas.screenWidth - 40));
        dialogOpen = true;
    }

    /**
     * Opens the scroll box with the text just below the screen, moving 2 px per frame.
     */
    public final void showScroll(String str, boolean isScript) {
        this.scrollOpen = true;
        this.scrollLines = DrawUtil.wrapText(str, GameMain.canvas.screenWidth - 40);
        scrollSpeed = 2;
        scrollOffset = 0;
        scrollY = canvas.screenHeight;
    }

    /**
     * Sets the loading bar and repaints at once, so the bar updates during blocking loads.
     * complete sets 100, value 0 resets before adding, and the result is capped at 100. Five calls
     * with 10 give 50.
     */
    public final void setProgress(int value, boolean complete) {
        if (complete) {
            progressValue = 100;
        } else {
            if (value == 0) {
                progressValue = 0;
            }
            progressValue += value;
            if (progressValue > 100) {
                progressValue = 100;
            }
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Queues a banner message. The hold count restarts only when no banner is on screen, so a
     * message already showing keeps its own countdown.
     */
    public final void queueMessage(String str) {
        if (msgOffset == 0) {
            textDelay = 4;
        }
        msgQueue.addElement(str);
        messageOpen = true;
    }

    /**
     * Starts the bottom ticker at the right edge. A ticker already running is kept unless force is
     * true.
     */
    public final void showBubble(String text, boolean force) {
        if (!bubbleOpen || force) {
            bubbleOpen = true;
            this.bubbleText = text;
            bubbleWidth = GameCanvas.font.stringWidth(text);
            bubbleX = canvas.screenWidth;
            bubbleSpeed = 2;
        }
    }

    /**
     * Takes money and shows the loss. When gold would go negative it is restored and a refusal is
     * shown instead: gold 100 with amount 150 stays 100.
     */
    public final void loseGold(int amount) {
        if ((gold -= amount) < 0) {
            gold += amount;
            showMessage("没有足够的金钱");
        } else {
            showMessage(new StringBuffer("失去 #").append(amount).append("/金钱").toString());
        }
    }

    /**
     * Same rules as isBlocked for one map tile: returns 1 off the map, on a layer 0 tile of 0, or
     * on a non-zero tile value in any layer but the last, and 0 otherwise.
     */
    final int isTileBlocked(int x, int y) {
        int result = 0;
        if (x >= 0 && y >= 0 && x <= map.tilesX - 1 && y <= map.tilesY - 1) {
            for (int layer = 0; layer < map.layers.length - 1; layer++) {
                short tile = map.layers[layer][x][y];
                if (layer == 0 && tile == 0) {
                    return 1;
                }
                if (map.getTileValue(tile) != 0) {
                    return 1;
                }
            }
            return result;
        }
        return 1;
    }

    /**
     * Full game setup, run behind the loading screen (state 13). It refreshes the screen size,
     * parses the tip, task and NPC files, loads tables and animations, and builds the hero from
     * init.txt. Then it loads the save named by GameCanvas.stateCode or starts a new game on
     * init.txt's scene. It ends in world state 1.
     */
    @Override
    public final void pause() {
        canvas.screenHeight = canvas.getHeight();
        canvas.screenWidth = canvas.getWidth();
        screenState = 13;
        progressValue = 0;
        lineHeight2 = GameCanvas.fontHeight + 2 > 20 ? GameCanvas.fontHeight + 2 : 20;
        // Tip file format: an @count=N line ended by \r\n, then N entries; each entry is the text
        // between an @ and the next |.
        String hintText = canvas.readText("/option/hintTxt.txt");
        int hintPos = hintText.indexOf("=", hintText.indexOf("@count=", 0));
        int hintCount = Integer.parseInt(hintText.substring(hintPos + 1, hintText.indexOf("\r\n", hintPos)));
        hintTexts = new String[hintCount];
        for (int i = 0; i < hintCount; i++) {
            int start = hintText.indexOf("@", hintPos);
            hintPos = hintText.indexOf("|", start);
            hintTexts[i] = hintText.substring(start + 1, hintPos);
        }
        MagicTable.load();
        setProgress(10, false);
        // task.txt gives @count total tasks and @maincount main tasks. The first maincount tasks
        // are main and the rest are side tasks; GameState.index holds how many side tasks there
        // are. Each task is an @task=name| with an @sw=category|.
        String taskText = canvas.readText("/option/task.txt");
        int countPos = taskText.indexOf("=", taskText.indexOf("@count", 0));
        int totalTasks = Integer.parseInt(taskText.substring(countPos + 1, taskText.indexOf("\r\n", countPos)));
        GameState.npcs = new ItemInfo[totalTasks];
        int taskPos = taskText.indexOf("=", taskText.indexOf("@maincount", countPos));
        GameState.count = Integer.parseInt(taskText.substring(taskPos + 1, taskText.indexOf("\r\n", taskPos)));
        GameState.index = totalTasks - GameState.count;
        boolean isMainTask = true;
        for (int i = 0; i < totalTasks; i++) {
            if (GameState.count == i) {
                isMainTask = false;
            }
            int namePos = taskText.indexOf("=", taskText.indexOf("@task", taskPos));
            String name = taskText.substring(namePos + 1, taskText.indexOf("|", namePos));
            taskPos = taskText.indexOf("=", taskText.indexOf("@sw", namePos));
            int category = Integer.parseInt(taskText.substring(taskPos + 1, taskText.indexOf("|", taskPos)));
            GameState.npcs[i] = new ItemInfo();
            GameState.npcs[i].rank = i;
            GameState.npcs[i].mainTask = isMainTask;
            GameState.npcs[i].completed = false;
            GameState.npcs[i].displayName = name;
            GameState.npcs[i].category = category;
        }
        // NPC table: each entry has @npc name, @ani index and @imgHead portrait name, each ending
        // in |. The entry's position is the id that talk commands and speakerId use.
        String npcText = canvas.readText("/option/npc.txt");
        int npcPos = npcText.indexOf("=", npcText.indexOf("@count"));
        int totalNpcs = Integer.parseInt(npcText.substring(npcPos + 1, npcText.indexOf("\r\n", npcPos)));
        SharedData.items = new KeyValue[totalNpcs];
        for (int i = 0; i < totalNpcs; i++) {
            int namePos = npcText.indexOf("=", npcText.indexOf("@npc", npcPos));
            String npcName = npcText.substring(namePos + 1, npcText.indexOf("|", namePos));
            int aniPos = npcText.indexOf("=", npcText.indexOf("@ani", namePos));
            int npcAnimIdx = Integer.parseInt(npcText.substring(aniPos + 1, npcText.indexOf("|", aniPos)));
            npcPos = npcText.indexOf("=", npcText.indexOf("@imgHead", aniPos));
            String npcImgHead = npcText.substring(npcPos + 1, npcText.indexOf("|", npcPos));
            SharedData.items[i] = new KeyValue();
            SharedData.items[i].key = npcName;
            SharedData.items[i].index = npcAnimIdx;
            SharedData.items[i].value = npcImgHead;
        }
        setProgress(10, false);
        TileMap.loadMapValues(canvas);
        if (ConfigLoader.aiProfiles == null) {
            ConfigLoader.loadAiProfiles();
        }
        if (ConfigLoader.properties == null) {
            ConfigLoader.loadProperties();
        }
        ItemTable.loadItemData();
        BigMapConfig.loadConfig();
        motionAni = new Animation("/motion.ani");
        fountAni = new Animation("/fountHint.ani");
        fightUiAni = new Animation("/fightUI.ani");
        appearAni = new Animation("/apear.ani");
        glowAni = new Animation("/shanguang.ani");
        boxAni = new Animation("/box.ani");
        behitAni = new Animation("/behit.ani");
        fadongAni = new Animation("/fadong.ani");
        upAni = new Animation("/up.ani");
        sshAni = new Animation("/ssh.ani");
        mbehitAni = new Animation("/mbehit.ani");
        shadowAni = new Animation("/Shadow.ani");
        bloodImage = DrawUtil.loadImageIfNull(bloodImage, "/blood.png");
        hurtNumImage = DrawUtil.loadImageIfNull(hurtNumImage, "/hurtNum.png");
        hurtEngImage = DrawUtil.loadImageIfNull(hurtEngImage, "/hurtEng.png");
        uiBarImage = DrawUtil.loadImageIfNull(uiBarImage, "/uik.png");
        delayImage = DrawUtil.loadImageIfNull(delayImage, "/delay.png");
        avatarImage = DrawUtil.loadImageIfNull(avatarImage, "/touxiang.png");
        setProgress(10, false);
        startTime = System.currentTimeMillis();
        // Sprite path lists from ani.txt are read only on the first run, and arrays are sized for
        // lazy loading.
        if (this.spriteBank.npcSprites == null) {
            SpriteCache bank = this.spriteBank;
            String aniText = canvas.readText("/option/ani.txt");
            bank.npcPaths = SpriteCache.parseCountedList(aniText, "npc");
            if (bank.npcPaths != null) {
                bank.npcSprites = new Animation[bank.npcPaths.length];
            }
            bank.magicPaths = SpriteCache.parseCountedList(aniText, "magic");
            if (bank.magicPaths != null) {
                bank.magicSprites = new Animation[bank.magicPaths.length];
            }
            bank.monsterPaths = SpriteCache.parseCountedList(aniText, "monster");
            if (bank.monsterPaths != null) {
                bank.monsterSprites = new Animation[bank.monsterPaths.length];
            }
            bank.spritePaths = SpriteCache.parseCountedList(aniText, "sprite");
            if (bank.spritePaths != null) {
                bank.spriteSprites = new Animation[bank.spritePaths.length];
            }
        }
        hero = new Player2(this, (byte) 0, 0, 0, 0);
        hero.defaultDelay = 2;
        String initText = canvas.readText("/option/init.txt");
        initText.indexOf("@DeBug");
        // The first value in init.txt, up to its |, turns sound off when it ends in F.
        int pos = initText.indexOf("=") + 1;
        if (initText.substring(pos, initText.indexOf("|", pos)).endsWith("F")) {
            GameCanvas.soundEnabled = false;
        }
        pos = initText.indexOf("=", initText.indexOf("@currentSence")) + 1;
        currentScene = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@manX")) + 1;
        int manX = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@manY")) + 1;
        int manY = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@manDir")) + 1;
        int manDir = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        // Start position snapped down to a multiple of 4, as in enterMap.
        hero.originY = manX / 4 * 4;
        hero.originX = manY / 4 * 4;
        hero.playFrame(manDir, 0, -1);
        pos = initText.indexOf("=", initText.indexOf("@initpower")) + 1;
        hero.baseStr = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@inittec")) + 1;
        hero.baseSpi = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@initknowledge")) + 1;
        hero.baseAgi = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@initphysical")) + 1;
        hero.baseVit = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@initluck")) + 1;
        hero.baseDodgeRate = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@grownHp")) + 1;
        hero.hpPerVit = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@grownMp")) + 1;
        hero.mpPerSpi = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@grownPattack")) + 1;
        hero.attackPerStr = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@grownPdel")) + 1;
        hero.defensePerVit = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@grownTattack")) + 1;
        hero.magicAttackPerAgi = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@grownTdel")) + 1;
        hero.magicDefensePerSpi = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        pos = initText.indexOf("=", initText.indexOf("@level")) + 1;
        hero.level = Integer.parseInt(initText.substring(pos, initText.indexOf("|", pos)));
        hero.resetAll();
        setProgress(10, false);
        boolean loadedSave;
        // stateCode -1 means a new game; a set code is consumed here so it loads only once.
        if (GameCanvas.stateCode != -1) {
            loadedSave = new GameSaveManager(this, canvas).loadGame(GameCanvas.stateCode);
            GameCanvas.stateCode = -1;
        } else {
            loadedSave = false;
        }
        setProgress(10, false);
        // New game: all tasks reset, the start map loaded, every skill built at level 3, skills
        // 12, 4, 7 and 10 equipped, six pieces of gear with five sockets each, and two stacks of
        // 25 type 6 items bound to the quick slots.
        if (!loadedSave) {
            for (int i = 0; i < GameState.npcs.length; i++) {
                GameState.npcs[i].completed = false;
                GameState.npcs[i].state = 0;
            }
            pendingPos.removeAllElements();
            loadMap(currentScene);
            for (int i = 0; i < Player2.skills.length; i++) {
                MagicEntry def = MagicTable.get(i);
                Player2.skills[i] = new CombatUnit(instance, def.aniId, def.index, 1);
                Player2.skills[i].level = 3;
                ActorUpdater.scaleForLevel(Player2.skills[i]);
            }
            hero.skillIds[0] = 12;
            hero.skillIds[1] = 4;
            hero.skillIds[2] = 7;
            hero.skillIds[3] = 10;
            for (int i = 0; i < 6; i++) {
                FrameInfo item;
                if (i == 0) {
                    item = new FrameInfo(i, 9);
                    for (int k = 0; k < 5; k++) {
                        item.sockets[k][0] = 7;
                        if (k > 3) {
                            item.sockets[k][1] = 2;
                        } else {
                            item.sockets[k][1] = 7;
                        }
                        item.sockets[k][2] = 1;
                    }
                } else {
                    item = new FrameInfo(i, 10);
                    for (int k = 0; k < 5; k++) {
                        item.sockets[k][0] = 7;
                        if (k == 0) {
                            item.sockets[k][1] = 4;
                        } else if (k == 1) {
                            item.sockets[k][1] = 10;
                        } else if (k == 2) {
                            item.sockets[k][1] = 14;
                        } else if (k == 3) {
                            item.sockets[k][1] = 15;
                        } else if (k == 4) {
                            item.sockets[k][1] = DrawUtil.randomUpTo(15);
                        }
                        item.sockets[k][2] = 1;
                    }
                }
                hero.equipment[i] = item;
            }
            FrameInfo potion = new FrameInfo(6, 2);
            potion.frameCount = 25;
            hero.inventory.addElement(potion);
            hero.quickSlots[0][0] = 6;
            hero.quickSlots[0][1] = 2;
            FrameInfo potion2 = new FrameInfo(6, 5);
            potion2.frameCount = 25;
            hero.inventory.addElement(potion2);
            hero.quickSlots[1][0] = 6;
            hero.quickSlots[1][1] = 5;
            // Attribute pool of 150 with agi and spi set directly and no free points left, then
            // stats recalculated and HP and mana filled.
            hero.attrPointPool = 150;
            hero.freeAttrPoints = 150;
            hero.agi = 70;
            hero.spi = 150;
            hero.freeAttrPoints = 0;
            hero.recalcStats();
            // Start with full HP and full curMp.
            hero.curHp = hero.maxHp;
            hero.curMp = hero.maxMp;
            hero.loadWeaponAnims();
        } else {
            // Saved game: re-enter the saved scene at the saved position and facing, then refresh
            // derived stats.
            enterMap(currentScene, hero.originY / 4 * 4, hero.originX / 4 * 4, hero.frameIndex % 4, true);
            hero.refreshStats();
        }
        screenState = 1;
    }

    /**
     * One logic tick. First the pressed key is handled: the purchase prompt if one is open, else
     * dismissing the modal dialog, else the key handler of the current state. Then, unless a
     * dialog is open, frameCounter and the state's update advance, the next task command is
     * fetched, and in state 1 only it is executed.
     */
    @Override
    public final void resume() {
        // Leaving handleKeys early skips the rest of the key handling but not the tick below.
        handleKeys: {
            if (GameCanvas.stickyKeys != 0) {
                // Purchase prompt open: key 32 confirms, key 64 cancels, and any other key is
                // ignored. On a successful send the page advances; after the last of sendCount
                // pages the reward is applied and the page count starts again from 0.
                if (SmsSender.currentId != -1) {
                    switch (GameCanvas.stickyKeys) {
                        case 32:
                            if (SmsSender.sendSucceeded()) {
                                SmsSender.currentPage++;
                                if (SmsSender.currentPage == SmsSender.sendCount) {
                                    SmsSender.currentPage -= SmsSender.sendCount;
                                    hintQueue.removeAllElements();
                                    showMessage("购买成功");
                                    applyReward(SmsSender.currentId);
                                    SmsSender.currentId = -1;
                                } else {
                                    SmsSender.buildPending = true;
                                    hintQueue.removeAllElements();
                                    String prompt = SmsSender.buildPromptText(SmsSender.currentId, null);
                                    if (prompt != null) {
                                        showMessage(prompt);
                                    }
                                }
                                canvas.clearKeys();
                                break handleKeys;
                            }
                            hintQueue.removeAllElements();
                            showMessage("购买失败");
                            // Id 8 is the revive in applyReward, so a failed revive clears
                            // messages and asks for screen 1.
                            switch (SmsSender.currentId) {
                                case 8:
                                    hintQueue.removeAllElements();
                                    msgQueue.removeAllElements();
                                    scrollLines = null;
                                    bubbleText = null;
                                    GameCanvas.nextScreen = 1;
                                    break;
                                default:
                                    break;
                            }
                            SmsSender.currentId = -1;
                            canvas.clearKeys();
                            break handleKeys;
                        // Cancelling revive 8 resets the game. The key then goes on to the dialog
                        // handling below, so it also dismisses the front box.
                        case 64:
                            switch (SmsSender.currentId) {
                                case 8:
                                    hintQueue.removeAllElements();
                                    msgQueue.removeAllElements();
                                    resetState();
                                    break;
                                default:
                                    break;
                            }
                            SmsSender.currentId = -1;
                            break;
                        default:
                            break handleKeys;
                    }
                }
                // While a dialog is open any key dismisses its front box. The death dialog
                // (noMoney) then asks for screen 1, and any pending purchase is dropped.
                if (dialogOpen) {
                    if (!hintQueue.isEmpty()) {
                        hintQueue.removeElementAt(0);
                    }
                    if (hintQueue.isEmpty()) {
                        dialogOpen = false;
                    }
                    if (noMoney) {
                        noMoney = false;
                        GameCanvas.nextScreen = 1;
                    }
                    SmsSender.currentId = -1;
                    canvas.clearKeys();
                } else {
                    switch (screenState) {
                        case 1:
                            // Hero control needs no running task, frameIndex below 40, and the
                            // hero outside groups 6 and 7. Under status 0 or 2 only keys 64 and 32
                            // pass this test, so a frozen hero can still open the menu.
                            if (pendingPath == null && this.hero.frameIndex < 40 && !this.hero.isInGroup(6) && !this.hero.isInGroup(7)
                                    && (GameCanvas.stickyKeys == 64 || GameCanvas.stickyKeys == 32
                                    || this.hero.statusType != 0 && this.hero.statusType != 2)) {
                                boolean moveDown = false;
                                switch (GameCanvas.stickyKeys) {
                                    // Keys 1 and 512 walk up (direction 0). If blocked, trySlide
                                    // lets the hero slip left on 1 or right on -1 around a corner.
                                    case 1:
                                    case 512: {
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 0) {
                                            this.hero.playFrame(0, 0, -1);
                                        }
                                        if (isBlocked(this.hero, this.hero.frameIndex % 4) == 0) {
                                            this.hero.playFrame(0, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollUp(this.hero.speed);
                                            this.hero.originY += oldX - this.cameraX;
                                            this.hero.originX -= oldY - this.cameraY;
                                            break;
                                        }
                                        int slide = trySlide(this.hero, this.hero.frameIndex % 4);
                                        if (slide != 0) {
                                            if (slide == 1) {
                                                int oldX = this.cameraX;
                                                int oldY = this.cameraY;
                                                scrollLeft(this.hero.speed);
                                                this.hero.originY -= oldX - this.cameraX;
                                                this.hero.originX += oldY - this.cameraY;
                                            } else {
                                                int oldX = this.cameraX;
                                                int oldY = this.cameraY;
                                                scrollRight(this.hero.speed);
                                                this.hero.originY += this.cameraX - oldX;
                                                this.hero.originX += oldY - this.cameraY;
                                            }
                                        }
                                        break;
                                    }
                                    // Keys 2 and 32768 walk down. The step itself is taken after
                                    // the switch through moveDown.
                                    case 2:
                                    case 32768: {
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 1) {
                                            this.hero.playFrame(1, 0, -1);
                                        }
                                        if (isBlocked(this.hero, this.hero.frameIndex % 4) == 0) {
                                            this.hero.playFrame(1, 1, -1);
                                            moveDown = true;
                                            break;
                                        }
                                        int slide = trySlide(this.hero, this.hero.frameIndex % 4);
                                        if (slide != 0) {
                                            if (slide == 1) {
                                                int oldX = this.cameraX;
                                                int oldY = this.cameraY;
                                                scrollLeft(this.hero.speed);
                                                this.hero.originY -= oldX - this.cameraX;
                                                this.hero.originX += oldY - this.cameraY;
                                            } else {
                                                int oldX = this.cameraX;
                                                int oldY = this.cameraY;
                                                scrollRight(this.hero.speed);
                                                this.hero.originY += this.cameraX - oldX;
                                                this.hero.originX += oldY - this.cameraY;
                                            }
                                        }
                                        break;
                                    }
                                    // Keys 4 and 2048 walk left; when blocked, the slide goes up
                                    // on 1 and down on -1.
                                    case 4:
                                    case 2048: {
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 2) {
                                            this.hero.playFrame(2, 0, -1);
                                        }
                                        if (isBlocked(this.hero, this.hero.frameIndex % 4) == 0) {
                                            this.hero.playFrame(2, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollLeft(this.hero.speed);
                                            this.hero.originY -= oldX - this.cameraX;
                                            this.hero.originX += oldY - this.cameraY;
                                            break;
                                        }
                                        int slide = trySlide(this.hero, this.hero.frameIndex % 4);
                                        if (slide != 0) {
                                            if (slide == 1) {
                                                int oldX = this.cameraX;
                                                int oldY = this.cameraY;
                                                scrollUp(this.hero.speed);
                                                this.hero.originY += oldX - this.cameraX;
                                                this.hero.originX -= oldY - this.cameraY;
                                            } else {
                                                int oldX = this.cameraX;
                                                int oldY = this.cameraY;
                                                scrollDown(this.hero.speed);
                                                this.hero.originY += oldX - this.cameraX;
                                                this.hero.originX += this.cameraY - oldY;
                                            }
                                        }
                                        break;
                                    }
                                    // Keys 5 and 2560 walk up-left, facing left and testing
                                    // diagonal 4 as a whole, with no corner slide.
                                    case 5:
                                    case 2560:
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 2) {
                                            this.hero.playFrame(2, 0, -1);
                                        }
                                        if (isBlocked(this.hero, 4) == 0) {
                                            this.hero.playFrame(2, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollUp(this.hero.speed);
                                            scrollLeft(this.hero.speed);
                                            this.hero.originY -= oldX - this.cameraX;
                                            this.hero.originX -= oldY - this.cameraY;
                                        }
                                        break;
                                    // Keys 6 and 34816 walk down-left (diagonal 6), facing left.
                                    case 6:
                                    case 34816:
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 2) {
                                            this.hero.playFrame(2, 0, -1);
                                        }
                                        if (isBlocked(this.hero, 6) == 0) {
                                            this.hero.playFrame(2, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollDown(this.hero.speed);
                                            scrollLeft(this.hero.speed);
                                            this.hero.originY -= oldX - this.cameraX;
                                            this.hero.originX -= oldY - this.cameraY;
                                        }
                                        break;
                                    // Keys 8 and 8192 walk right; when blocked, a slide of 1 goes
                                    // up and -1 goes down through moveDown.
                                    case 8:
                                    case 8192: {
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 3) {
                                            this.hero.playFrame(3, 0, -1);
                                        }
                                        if (isBlocked(this.hero, this.hero.frameIndex % 4) == 0) {
                                            this.hero.playFrame(3, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollRight(this.hero.speed);
                                            this.hero.originY += this.cameraX - oldX;
                                            this.hero.originX += oldY - this.cameraY;
                                            break;
                                        }
                                        int slide = trySlide(this.hero, this.hero.frameIndex % 4);
                                        if (slide != 0) {
                                            if (slide != 1) {
                                                moveDown = true;
                                                break;
                                            }
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollUp(this.hero.speed);
                                            this.hero.originY += oldX - this.cameraX;
                                            this.hero.originX -= oldY - this.cameraY;
                                        }
                                        break;
                                    }
                                    // Keys 9 and 8704 walk up-right (diagonal 5), and keys 10 and
                                    // 40960 down-right (diagonal 7), both facing right.
                                    case 9:
                                    case 8704:
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 3) {
                                            this.hero.playFrame(3, 0, -1);
                                        }
                                        if (isBlocked(this.hero, 5) == 0) {
                                            this.hero.playFrame(3, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollUp(this.hero.speed);
                                            scrollRight(this.hero.speed);
                                            this.hero.originY -= oldX - this.cameraX;
                                            this.hero.originX -= oldY - this.cameraY;
                                        }
                                        break;
                                    case 10:
                                    case 40960:
                                        this.hero.isBlocked = false;
                                        this.hero.clampAtEnd = false;
                                        if (this.hero.frameIndex % 4 != 3) {
                                            this.hero.playFrame(3, 0, -1);
                                        }
                                        if (isBlocked(this.hero, 7) == 0) {
                                            this.hero.playFrame(3, 1, -1);
                                            int oldX = this.cameraX;
                                            int oldY = this.cameraY;
                                            scrollDown(this.hero.speed);
                                            scrollRight(this.hero.speed);
                                            this.hero.originY -= oldX - this.cameraX;
                                            this.hero.originX -= oldY - this.cameraY;
                                        }
                                        break;
                                    // Keys 16 and 4096: unless the hero is isBlocked, first try to
                                    // pick up a kind 0 drop. Without one, start the nearby task if
                                    // there is one, or else cast the default skill.
                                    case 16:
                                    case 4096:
                                        if (showArrow) {
                                            showArrow = false;
                                        }
                                        if (!this.hero.isBlocked && !collectNearbyLoot()) {
                                            if (pendingTarget == null) {
                                                this.hero.castDefaultSkill();
                                            } else {
                                                pendingPath = pendingTarget;
                                                canvas.clearKeys();
                                            }
                                        }
                                        break;
                                    case 32:
                                        if (menu == null) {
                                            menu = new GameMenu(this);
                                        }
                                        menu.open();
                                        canvas.clearKeys();
                                        pushState((byte) 10);
                                        break;
                                    // Skill keys pass their key code to useSkill, which picks the
                                    // slot.
                                    case 256:
                                    case 1024:
                                    case 16384:
                                    case 65536:
                                        this.hero.useSkill(GameCanvas.stickyKeys);
                                        canvas.clearKeys();
                                        break;
                                    case 131072:
                                        this.hero.useQuickSlot(true);
                                        break;
                                    case 262144:
                                        this.hero.useQuickSlot(false);
                                        break;
                                    default:
                                        break;
                                }
                                // Shared down step, taken by the down keys and by the right keys'
                                // downward slide.
                                if (moveDown) {
                                    int oldX = this.cameraX;
                                    int oldY = this.cameraY;
                                    scrollDown(this.hero.speed);
                                    this.hero.originY += oldX - this.cameraX;
                                    this.hero.originX += this.cameraY - oldY;
                                }
                            }
                            break;
                        case 4:
                            advanceText();
                            break;
                        // The panel is dropped once its key handling has left state 7.
                        case 7:
                            bagMenu.handleKey();
                            if (screenState != 7) {
                                bagMenu = null;
                            }
                            break;
                        // Choice menu: up and left keys move back, down and right move forward,
                        // both wrapping; keys 16 or 4096 run the chosen task and close the menu.
                        case 8:
                            switch (GameCanvas.stickyKeys) {
                                case 1:
                                case 4:
                                case 512:
                                case 2048:
                                    menuIndex--;
                                    if (menuIndex < 0) {
                                        menuIndex = menuIds.length - 1;
                                    }
                                    break;
                                case 2:
                                case 8:
                                case 8192:
                                case 32768:
                                    menuIndex++;
                                    if (menuIndex > menuIds.length - 1) {
                                        menuIndex = 0;
                                    }
                                    break;
                                case 16:
                                case 4096:
                                    selectTask(menuIds[menuIndex]);
                                    popState();
                                    break;
                                default:
                                    break;
                            }
                            canvas.clearKeys();
                            break;
                        case 10:
                            menu.handleKey();
                            if (screenState != 10) {
                                menu = null;
                            }
                            break;
                        // Shop: while shop.count is 0 the up and down keys cycle the selection and
                        // show its label in the ticker. Keys 16, 32 and 4096 activate the selected
                        // feature. Key 64 leaves when count is 0 and otherwise lowers count.
                        case 12: {
                            LevelTable shop = this.shopMenu;
                            switch (GameCanvas.stickyKeys) {
                                case 1:
                                case 4:
                                case 512:
                                case 2048:
                                    if (shop.count == 0) {
                                        shop.amount--;
                                        if (shop.amount < 0) {
                                            shop.amount = shop.descriptions.length - 1;
                                        }
                                    }
                                    shop.owner.showBubble(shop.labels[shop.amount], true);
                                    break;
                                case 2:
                                case 8:
                                case 8192:
                                case 32768:
                                    if (shop.count == 0) {
                                        shop.amount++;
                                        if (shop.amount > shop.descriptions.length - 1) {
                                            shop.amount = 0;
                                        }
                                    }
                                    shop.owner.showBubble(shop.labels[shop.amount], true);
                                    break;
                                case 16:
                                case 32:
                                case 4096:
                                    shop.owner.bubbleText = null;
                                    if (SmsSender.activate(shop.amount)) {
                                        StringBuffer opened = new StringBuffer("已开通").append(shop.descriptions[shop.amount]);
                                        shop.owner.showMessage(opened.toString());
                                    }
                                    break;
                                case 64:
                                    if (shop.count == 0) {
                                        shop.owner.uiBgImage = null;
                                        shop.owner.bubbleText = null;
                                        popState();
                                        break;
                                    }
                                    shop.count--;
                                    break;
                                default:
                                    break;
                            }
                            canvas.clearKeys();
                            if (screenState != 12) {
                                this.shopMenu = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (this.hero != null && this.hero.isInGroup(1) && screenState == 1) {
                this.hero.stopRepeat();
            }
        }
        if (!dialogOpen) {
            if (++frameCounter > 1000) {
                frameCounter = 0;
            }
            switch (screenState) {
                case 1:
                    updateWorld();
                    break;
                case 4:
                    // typewriter effect: reveal one character every few ticks
                    textDelay--;
                    // One character every 3 ticks. At the end of a line the next line starts,
                    // unless this is the last line or the last visible one (textStartLine + 1);
                    // then the line stays complete and the arrow shows until a key scrolls or
                    // closes the page.
                    if (textDelay <= 0) {
                        textDelay = 3;
                        textCharIndex++;
                        if (wrapLines != null && textCharIndex > wrapLines[textLineIndex].length()) {
                            if (textLineIndex != wrapLines.length - 1 && textLineIndex != textLines + textStartLine - 1) {
                                textLineIndex++;
                                textCharIndex = 0;
                                break;
                            }
                            textCharIndex = wrapLines[textLineIndex].length();
                            showArrow = true;
                        }
                    }
                    break;
                // Camera pan for opcodes 8 and 10 toward (argD, argE) at argB px per axis per
                // tick. The state pops and the command clears once the camera equals the target
                // exactly.
                case 5:
                    if (this.cameraX - currentCmd.argD > 0) {
                        scrollLeft(currentCmd.argB);
                    } else if (this.cameraX - currentCmd.argD < 0) {
                        scrollRight(currentCmd.argB);
                    }
                    if (this.cameraY - currentCmd.argE > 0) {
                        scrollUp(currentCmd.argB);
                    } else if (this.cameraY - currentCmd.argE < 0) {
                        scrollDown(currentCmd.argB);
                    }
                    if (this.cameraY == currentCmd.argE && this.cameraX == currentCmd.argD) {
                        popState();
                        currentCmd = null;
                    }
                    break;
                case 6:
                    updateMoves();
                    break;
                case 7:
                    if (bagMenu == null) {
                        popState();
                        break;
                    }
                    bagMenu.tick();
                    break;
                case 9:
                    updateMoveMode();
                    break;
                case 10:
                    if (menu == null) {
                        popState();
                        break;
                    }
                    menu.update();
                    break;
                case 11:
                    updateTimedEffects();
                    break;
                default:
                    break;
            }
            // The next command is fetched whenever none is pending, even in other states, but it
            // executes only in state 1. After the last command the task is cleared so the search
            // in updateWorld can start another.
            if (pendingPath != null && currentCmd == null) {
                currentCmd = (ActionCommand) pendingPath.elementAt(cmdIndex);
                cmdIndex++;
                if (pendingPath.size() == cmdIndex) {
                    clearPath();
                }
            }
            if (screenState == 1 && currentCmd != null) {
                switch (currentCmd.opcode) {
                    // Opcode 0 changes map behind the loading screen with a random tip: map argA
                    // at (argD, argE) facing argG.
                    case 0:
                        bubbleText = null;
                        scrollLines = null;
                        pushState((byte) 13);
                        setProgress(0, false);
                        if (hintTexts != null) {
                            String hint = hintTexts[DrawUtil.randomUpTo(hintTexts.length - 1)];
                            hintLines = DrawUtil.wrapText(hint, canvas.getWidth() - 10);
                        }
                        enterMap(currentCmd.argA, currentCmd.argD, currentCmd.argE, currentCmd.argG, true);
                        break;
                    // Opcode 1 takes task argA. Ids below GameState.count are main tasks and
                    // become curTask; others set their side flag, for example count 10 and argA 12
                    // set taskFlags[2].
                    case 1: {
                        GameState.npcs[currentCmd.argA].state = 1;
                        GameState.npcs[currentCmd.argA].completed = false;
                        String kind = "主线任务 *";
                        if (currentCmd.argA < GameState.count) {
                            this.hero.curTask = currentCmd.argA;
                        } else {
                            this.hero.taskFlags[currentCmd.argA - GameState.count] = 1;
                            kind = "支线任务 $";
                        }
                        showMessage(new StringBuffer("得到").append(kind).append(GameState.npcs[currentCmd.argA].displayName)
                                .append("/ 任务").toString());
                        break;
                    }
                    // Opcode 2 reloads the current map at the hero's position without the pending
                    // message.
                    case 2:
                        enterMap(currentScene, this.hero.originY, this.hero.originX, this.hero.frameIndex % 4, false);
                        break;
                    case 3:
                        // A progress update applies only to a task already taken (state not 0).
                        if (GameState.npcs[currentCmd.argA].state != 0) {
                            GameState.npcs[currentCmd.argA].state = currentCmd.argC;
                        }
                        break;
                    case 4:
                        pushState((byte) 4);
                        startTalk();
                        break;
                    // Opcode 5 switches the talk background: showBackground hides the world, and
                    // text names an image under /speakbg/.
                    case 5:
                        showSpeakBg = currentCmd.showBackground;
                        if (currentCmd.text != null && !currentCmd.text.equals("")) {
                            speakBgImage = DrawUtil.loadImageIfNull(speakBgImage,
                                    DrawUtil.appendString(new StringBuffer("/speakbg/"), currentCmd.text));
                        } else {
                            speakBgImage = null;
                        }
                        if (currentCmd.argG == 2 || currentCmd.argG == 3) {
                            talkMode = currentCmd.argG;
                            break;
                        }
                        talkMode = -1;
                        break;
                    case 6:
                        selectTask(currentCmd.argA);
                        break;
                    case 7:
                        addPending();
                        break;
                    case 10: {
                        // Opcode 10 stores the actor's position as the pan target; followIndex
                        // also makes later scripted moves keep the camera on it.
                        followIndex = currentCmd.argA;
                        Actor target = findEntity(currentCmd.argA);
                        currentCmd.argD = target.originY;
                        currentCmd.argE = target.originX;
                    }
                    // falls through: camera pan to the followed actor
                    case 8:
                        pushState((byte) 5);
                        break;
                    // Opcode 9 starts scripted moves in state 6.
                    case 9:
                        pushState((byte) 6);
                        startMoves();
                        break;
                    // Opcode 11 opens bagMenu for argA; argA -1 with an empty inventory only shows
                    // a dialog.
                    case 11:
                        if (currentCmd.argA == -1 && instance.hero.inventory.size() == 0) {
                            showMessage("背包为空");
                            break;
                        }
                        pushState((byte) 7);
                        if (bagMenu == null) {
                            bagMenu = new EquipmentShopMenu(this, currentCmd.argA);
                        }
                        uiBgImage = DrawUtil.loadImageIfNull(uiBgImage, "/UIbg.png");
                        break;
                    case 12:
                        pushState((byte) 8);
                        menuItems = currentCmd.labels;
                        menuIds = currentCmd.values;
                        menuIndex = 0;
                        break;
                    // Opcode 13 branches on hasItems(argH, argA, argF): task argD when true, argE
                    // otherwise. Opcode 14 branches on gold being at least argA.
                    case 13:
                        if (this.hero.hasItems(currentCmd.argH, currentCmd.argA, currentCmd.argF)) {
                            selectTask(currentCmd.argD);
                            break;
                        }
                        selectTask(currentCmd.argE);
                        break;
                    case 14:
                        if (currentCmd.argA <= gold) {
                            selectTask(currentCmd.argD);
                            break;
                        }
                        selectTask(currentCmd.argE);
                        break;
                    // Opcode 15 takes argF items (argD, argE); a count of 1 or -99 is announced
                    // without a number.
                    case 15: {
                        StringBuffer lost = new StringBuffer("失去 #");
                        lost.append(ItemTable.lookupItem(currentCmd.argD, currentCmd.argE).name);
                        if (!this.hero.consumeItems(currentCmd.argD, currentCmd.argE, currentCmd.argF)) {
                            showMessage("无或不够此物品");
                            break;
                        }
                        if (currentCmd.argF != 1 && currentCmd.argF != -99) {
                            lost.append("/ x ");
                            lost.append(currentCmd.argF);
                        } else {
                            lost.append("/");
                        }
                        showMessage(lost.toString());
                        break;
                    }
                    case 16:
                        loseGold(currentCmd.argA);
                        break;
                    case 17:
                        grantItems(currentCmd.argD, currentCmd.argE, currentCmd.argF, true);
                        break;
                    case 18:
                        earnGold(currentCmd.argA, true);
                        break;
                    case 19:
                        setupScrollMode();
                        break;
                    // Opcode 20 completes task argA. Its state changes only if it was taken, but
                    // the tracking fields are cleared and the message shown in either case.
                    case 20: {
                        if (GameState.npcs[currentCmd.argA].state != 0) {
                            GameState.npcs[currentCmd.argA].completed = true;
                            GameState.npcs[currentCmd.argA].state = -1;
                        }
                        String kind = "主线任务 *";
                        if (currentCmd.argA < GameState.count) {
                            this.hero.curTask = -1;
                        } else {
                            this.hero.taskFlags[currentCmd.argA - GameState.count] = 0;
                            kind = "支线任务 $";
                        }
                        showMessage(new StringBuffer("完成").append(kind).append(GameState.npcs[currentCmd.argA].displayName)
                                .append("/ 任务").toString());
                        break;
                    }
                    // Opcode 21 shows label: style 0 as a dialog, 1 as a banner, 2 as a ticker
                    // that does not replace a running one, anything else as a dialog.
                    case 21:
                        switch (currentCmd.argA) {
                            case 0:
                                showMessage(currentCmd.label);
                                break;
                            case 1:
                                queueMessage(currentCmd.label);
                                break;
                            case 2:
                                showBubble(currentCmd.label, false);
                                break;
                            default:
                                showMessage(currentCmd.label);
                                break;
                        }
                        break;
                    case 22:
                        applyFrameOverrides();
                        break;
                    case 23:
                        addVisited();
                        break;
                    case 24:
                        removeVisited();
                        break;
                    case 25:
                        removePending();
                        break;
                    // Opcode 26 unlocks area argA in BigMapConfig and announces it.
                    case 26:
                        BigMapConfig.areaFlags[currentCmd.argA][1] = 1;
                        showMessage(new StringBuffer("开通 $").append(BigMapConfig.areas[currentCmd.argA].name)
                                .append("/ 传送点").toString());
                        break;
                    case 27:
                        pushState((byte) 11);
                        startFade();
                        break;
                    case 28:
                        this.hero.resetVitals();
                        break;
                    // Opcode 29 waits argA ticks. currentCmd is kept, so no further command is
                    // fetched until it ends: argA 3 holds for three ticks.
                    case 29:
                        currentCmd.argA--;
                        if (currentCmd.argA <= 0) {
                            currentCmd = null;
                            return;
                        }
                        break;
                    case 30:
                        mergeSchedule();
                        break;
                    case 31:
                        removeSchedule();
                        break;
                    // Opcode 32 grants argC points: attribute points when argA is 0, making the
                    // whole pool free, and skill points otherwise.
                    case 32: {
                        if (currentCmd.argA == 0) {
                            this.hero.attrPointsEarned += currentCmd.argC;
                            this.hero.attrPointPool += currentCmd.argC;
                            this.hero.freeAttrPoints = this.hero.attrPointPool;
                        } else {
                            this.hero.skillPointsEarned += currentCmd.argC;
                            this.hero.freeSkillPoints += currentCmd.argC;
                        }
                        StringBuffer reward = new StringBuffer("奖励$");
                        if (currentCmd.argA == 0) {
                            reward.append("属性点/  *");
                        } else {
                            reward.append("技能点/  *");
                        }
                        showMessage(reward.append(currentCmd.argC).append("/  点").toString());
                        break;
                    }
                    case 33:
                        addBlockedTile();
                        break;
                    case 34:
                        removeBlockedTile();
                        break;
                    // Opcode 35 starts the countdown at argA; opcode 36 cancels it without firing
                    // its trigger.
                    case 35:
                        bonusActive = true;
                        bonusCount = currentCmd.argA;
                        break;
                    case 36:
                        bonusActive = false;
                        bonusCount = 0;
                        break;
                    // Opcode 37 resets task argA to not taken and clears its tracking field.
                    case 37:
                        GameState.npcs[currentCmd.argA].completed = false;
                        GameState.npcs[currentCmd.argA].state = 0;
                        if (currentCmd.argA < GameState.count) {
                            this.hero.curTask = -1;
                            break;
                        }
                        this.hero.taskFlags[currentCmd.argA - GameState.count] = 0;
                        break;
                    case 38:
                        this.hero.restoreBaseStats();
                        break;
                    // Opcode 39 restarts the character: map reloaded in place, level 1, gold back
                    // to 2000, hero reset.
                    case 39:
                        enterMap(currentScene, this.hero.originY, this.hero.originX, this.hero.frameIndex % 4, true);
                        this.hero.level = 1;
                        gameOver = true;
                        gold = 2000;
                        this.hero.resetAll();
                        break;
                    case 40:
                        new GameSaveManager(instance, canvas).saveGame(currentCmd.argA);
                        break;
                    // Opcode 41 sets the shake strength; -1 stops it.
                    case 41:
                        shakeAmount = currentCmd.argA;
                        break;
                    case 42:
                        resetState();
                        break;
                    case 43:
                        spawnEffects();
                        break;
                    case 44:
                        removeEffect();
                        break;
                    case 45:
                        SmsSender.activate(currentCmd.argA);
                        break;
                    case 46:
                        if (SmsSender.isFeatureEnabled(currentCmd.argA)) {
                            selectTask(currentCmd.argD);
                            break;
                        }
                        selectTask(currentCmd.argE);
                        break;
                    default:
                        break;
                }
                // After opcode 0, hideWorld blanks the world and currentCmd is replaced instead of
                // cleared, so the replacement runs on a later tick. Opcodes 8, 10, 27 and 29 keep
                // their command for their own state, and all others free it here.
                if (currentCmd.opcode == 0) {
                    hideWorld = true;
                    currentCmd = new ActionCommand(++phase, 19);
                } else if (currentCmd.opcode != 8 && currentCmd.opcode != 10 && currentCmd.opcode != 27
                        && currentCmd.opcode != 29) {
                    currentCmd = null;
                }
            }
        }
    }

    /**
     * Applies a completed purchase by its feature code and always ends by saving to slot 0,
     * including for -1 and unknown codes. Codes 0, 1, 2, 7, 9 and 11 to 13 switch a feature on. 3
     * adds 3000 gold, 4 gives three levels, 5 and 6 give a random item, 8 revives the hero, and 10
     * adds 5 skill points.
     */
    final void applyReward(int featureCode) {
        switch (featureCode) {
            case -1:
                break;
            case 0:
                SmsSender.enableFeature(featureCode);
                showMessage("双倍经验开启");
                break;
            case 1:
                SmsSender.enableFeature(featureCode);
                showMessage("双倍金币开启");
                break;
            case 2:
                SmsSender.enableFeature(featureCode);
                showMessage("双倍掉落开启");
                break;
            case 3:
                gold += 3000;
                showMessage("得到3000金币");
                break;
            case 4:
                for (int i = 0; i < 3; i++) {
                    hero.levelUp();
                }
                showMessage("等级提升3级");
                break;
            case 5: {
                int type = DrawUtil.randomUpTo(5);
                // A random type with sub-type 10, or 9 for type 0, matching the gear a new game
                // starts with.
                grantItems(type, 10 - (type == 0 ? 1 : 0), 1, true);
                break;
            }
            case 6:
                grantItems(7, DrawUtil.randomUpTo(5) * 3 + 2, 1, true);
                break;
            case 7:
                SmsSender.enableFeature(featureCode);
                showMessage("即时保存开启");
                menu.needsRefresh = true;
                break;
            case 8: {
                // revive the hero in place
                hero.visible = true;
                hero.active = true;
                hero.playFrame(hero.frameIndex % 4, 0, -1);
                hero.curHp = hero.maxHp;
                hero.curMp = hero.maxMp;
                hero.statusType = -1;
                unitList.removeAllElements();
                skillQueue.removeAllElements();
                hero.effectId = -1;
                int size = monsters.size();
                for (int i = 0; i < size; i++) {
                    ((Enemy) monsters.elementAt(i)).isBlocked = false;
                }
                hero.isBlocked = false;
                hero.clampAtEnd = false;
                break;
            }
            case 9:
                SmsSender.enableFeature(featureCode);
                showMessage("传送功能开启");
                break;
            case 10:
                hero.skillPointsEarned += 5;
                hero.freeSkillPoints += 5;
                showMessage("技能点增加5点");
                break;
            case 11:
            case 12:
            case 13:
                SmsSender.enableFeature(featureCode);
                showMessage("剧情开启");
                break;
            default:
                System.out.print("sms error" + featureCode);
                break;
        }
        new GameSaveManager(instance, canvas).saveGame(0);
    }
}
