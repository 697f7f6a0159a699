/*
 * Turns a scene's script text into live game state. loadMap reads /maps/<id>jb.txt, applies the
 * @city and @name headers, and walks the @phase blocks, passing each block whose task condition
 * matches to parseObjects. parseObjects dispatches on '#' tags: areas, monsters, boxes and NPCs go
 * straight into the GameMain lists, and event blocks go to parseEvent, which drops visited events
 * and builds a Vector of header values followed by ActionCommand objects from parseCommand. Every
 * value is read by finding a key, then the next '=', then reading up to the next line break or
 * '|'. The skip checks read game.visitedList and game.rewardLog, so those lists must already hold
 * the saved progress when loadMap runs.
 */
import java.lang.reflect.Array;
import java.util.Vector;

// 地图加载器 - 负责解析地图文本文件，读取场景中的怪物、NPC、区域、宝箱等游戏对象数据
public final class MapLoader {
    /**
     * Shared game state: visitedList, rewardLog, traps, monsters, loot, actors, tasks and
     * pendingMessage on this object are read or filled here, while the loader keeps no state of
     * its own between calls.
     */
    GameMain game;
    /**
     * Only stores the game reference, so one loader can serve every loadMap call.
     */
    public MapLoader(GameMain game) {
        this.game = game;
    }

    /**
     * 解析事件块数据（区域事件、NPC事件、条件事件）
     * @param text 事件文本块
     * @param eventType 事件类型：0=NPC事件，1=区域事件，2=条件事件
     */
    private void parseEvent(String text, int eventType) {
        // The event Vector's layout is fixed by insertion order: element 0 is the type as a
        // String, then the id, then the base id, then either an int[3] condition or the auto flag
        // "1"/"0", then one entry per @eid command. Anything that reads game.tasks depends on
        // these positions.
        Vector event = new Vector();
        event.addElement(String.valueOf(eventType) + "");
        // 解析事件ID
        int pos = text.indexOf("=", text.indexOf("@id")) + 1;
        // The @id search starts at the top of the block, so the first @id line is the event id.
        // The value runs to the next "\r\n", so the file needs CRLF line ends; with a bare LF
        // indexOf returns -1 and substring throws.
        int eventId = Integer.parseInt(text.substring(pos, text.indexOf("\r\n", pos)));
        int count = this.game.visitedList.size();
        // visitedList entries are int[] of {scene, type, id}, and a match on all three means this
        // event was already used in this scene, so nothing is queued. Example: entry {5, 0, 12}
        // hides NPC event 12 in scene 5 but not area event 12.
        for(int k = 0; k < count; ++k) {
            int[] entry;
            // 跳过已访问过的事件
            if ((entry = (int[])this.game.visitedList.elementAt(k))[0] == GameMain.currentScene && entry[1] == eventType && entry[2] == eventId) {
                return;
            }
        }
        event.addElement(String.valueOf(eventId) + "");
        // 解析事件关联ID
        pos = text.indexOf("=", text.indexOf("@beid", pos)) + 1;
        // Searching from pos, just past the id value, picks the @beid that follows @id rather than
        // any earlier one.
        int baseEventId = Integer.parseInt(text.substring(pos, text.indexOf("\r\n", pos)));
        // The base id is stored before the check below. That check passes the current scene, this
        // base id and game.pendingPos to DrawUtil.containsPoint, and when it returns true the
        // whole event, including its commands, is dropped.
        event.addElement(String.valueOf(baseEventId) + "");
        // 关联事件未被记录时才加入事件
        if (!DrawUtil.containsPoint(GameMain.currentScene, baseEventId, this.game.pendingPos)) {
            // 解析事件类型特定的参数
            if (eventType == 2 && eventId != 0 && eventType == 2 && eventId != 3) {
                // Only condition events (type 2) whose id is neither 0 nor 3 carry a condition
                // triple; every other event gets a String flag instead. Example: a type 2 event
                // with id 5 stores an int[3], while one with id 3 falls through to the @auto test.
                int[] condition = new int[3];
                text.indexOf("@condition", pos);
                // 解析条件参数（类型、ID、数量）
                int valuePos = text.indexOf("=", text.indexOf("@type")) + 1;
                // @type is searched from the top of the block and each value ends at '|', so the
                // triple sits on one line such as @type=..|@id=..|@count=..|. The @id here is
                // searched from after the type value, so the header @id line earlier in the block
                // is not read again.
                condition[0] = Integer.parseInt(text.substring(valuePos, text.indexOf("|", valuePos)));
                valuePos = text.indexOf("=", text.indexOf("@id", valuePos)) + 1;
                condition[1] = Integer.parseInt(text.substring(valuePos, text.indexOf("|", valuePos)));
                // @count is searched from the top of the block, and pos is overwritten here, so
                // the @eid scan below starts after the count value.
                pos = text.indexOf("=", text.indexOf("@count")) + 1;
                condition[2] = Integer.parseInt(text.substring(pos, text.indexOf("|", pos)));
                event.addElement(condition);
            } else if (text.indexOf("@auto") == -1) {
                // A missing @auto stores "1" and a present one stores "0", as the fourth element
                // of the event.
                event.addElement("1");
            } else {
                event.addElement("0");
            }

            // 解析事件内容（动作命令列表）
            while(GameCanvas.musicEnabled && (pos = text.indexOf("@eid", pos)) != -1) {
                // The command text starts 5 characters after "@eid", past the four-letter key and
                // one separator, and runs to the line break. Scanning goes on only while
                // GameCanvas.musicEnabled is true.
                pos += 5;
                String line = text.substring(pos, text.indexOf("\r\n", pos));
                // 场景切换前先加入一个屏幕效果命令
                if (line.indexOf("STAGECHANGE") != -1) {
                    // Before a scene change an extra command with code 19, the code EFFECTSCREEN
                    // produces, is queued with an even effect number: random - random % 2 rounds
                    // down, so 7 becomes 6 and 4 stays 4.
                    int random = DrawUtil.randomUpTo(9);
                    event.addElement(new ActionCommand(random - random % 2, 19));
                }

                // parseCommand returns null for an unknown name, and that null is still appended
                // as a command entry. Events are appended to game.tasks in the order their tags
                // appear.
                event.addElement(parseCommand(line));
            }

            // 将事件添加到脚本队列
            this.game.tasks.addElement(event);
        }
    }

    /**
     * 解析对象块数据（地图上的各种游戏对象）
     * @param text 对象文本块
     */
    private void parseObjects(String text) {
        // pos marks where the next '#' search begins. Every branch moves it forward, so the scan
        // never revisits a tag.
        int pos = 0;
        while(GameCanvas.musicEnabled && (pos = text.indexOf("#", pos)) != -1) {
            // The tag is the rest of the line after '#'. ++pos steps past the '#', so an
            // unrecognised tag still moves the scan on.
            String tag = text.substring(++pos, text.indexOf("\r\n", pos));
            // 解析区域（rectArea）
            if (tag.equals("rectArea")) {
                // blockStart lands on the '\n' of the tag line's break, and the block ends just
                // before @rectEnd.
                int blockStart = text.indexOf("\r\n", pos) + 1;
                String block = text.substring(blockStart, text.indexOf("@rectEnd", blockStart));
                int valuePos = block.indexOf("=", block.indexOf("@id")) + 1;
                int areaId = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                // Areas share type code 1 with rect events, so one visitedList entry {scene, 1,
                // id} hides both the area and an area event with the same id.
                boolean visited = false;
                int count = this.game.visitedList.size();
                for(int k = 0; k < count; ++k) {
                    int[] entry;
                    // 跳过已触发过的区域
                    if ((entry = (int[])this.game.visitedList.elementAt(k))[0] == GameMain.currentScene && entry[1] == 1 && entry[2] == areaId) {
                        visited = true;
                        break;
                    }
                }

                // Only unvisited areas become objects in game.traps; the scan resumes at
                // blockStart either way.
                if (!visited) {
                    // 解析区域属性（坐标、宽度、高度等）
                    valuePos = block.indexOf("=", block.indexOf("@x")) + 1;
                    int x = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@y")) + 1;
                    int y = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@width")) + 1;
                    int width = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@height")) + 1;
                    int height = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@dir")) + 1;
                    int dir = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    // 创建区域对象
                    Counters area;
                    (area = new Counters()).page = areaId;
                    // The Counters fields carry the area: page holds the id, count and radius hold
                    // x and y, flags and mode hold width and height, and scale holds the
                    // direction.
                    area.count = x;
                    area.radius = y;
                    area.flags = width;
                    area.mode = height;
                    area.scale = dir;
                    this.game.traps.addElement(area);
                }

                // The next '#' search resumes inside the block just read, so area blocks must
                // contain no '#' of their own.
                pos = blockStart;
            } else if (tag.equals("rectEventS")) {
                // The event text runs from the line after the tag up to the rectEventE marker and
                // is parsed as type 1.
                pos = text.indexOf("\r\n", pos) + 1;
                this.parseEvent(text.substring(pos, text.indexOf("rectEventE", pos)), 1);
            } else if (tag.equals("monster")) {
                // 解析怪物数据
                int blockStart = text.indexOf("\r\n", pos);
                // Here blockStart is the '\r' itself, so the block begins with the line break;
                // each monster is one '|'-separated record inside it.
                String block = text.substring(blockStart, text.indexOf("monsterEnd", blockStart));
                int searchPos = 0;
                int idPos;
                // One Enemy is made per @id. Each later key is searched from the previous value,
                // so a record must keep the order id, level, x, y, dir.
                while(GameCanvas.musicEnabled && (idPos = block.indexOf("@id", searchPos)) != -1) {
                    int valuePos = block.indexOf("=", idPos) + 1;
                    int monsterId = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@level", valuePos)) + 1;
                    int level = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@x", valuePos)) + 1;
                    int x = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@y", valuePos)) + 1;
                    int y = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@dir", valuePos)) + 1;
                    int dir = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    // The index argument is monsters.size() before the add, so it equals the
                    // enemy's position in game.monsters: the first monster gets 0.
                    Enemy enemy;
                    (enemy = new Enemy(this.game, monsterId, this.game.monsters.size(), x, y, level)).playFrame(dir, 0, -1);
                    this.game.monsters.addElement(enemy);
                    // searchPos moves to the dir value, so the next @id search begins in the
                    // following record.
                    searchPos = valuePos;
                }

                pos = blockStart;
            } else if (tag.equals("box")) {
                // 解析宝箱数据
                int blockStart = text.indexOf("\r\n", pos);
                String block = text.substring(blockStart, text.indexOf("boxEnd", blockStart));
                int searchPos = 0;
                // boxIndex counts every box record, taken or not, so a box keeps the same index on
                // each load and rewardLog entries stay matched. Example: with {4, 1} in rewardLog
                // for scene 4, boxes 0 and 2 are created with lifetimes 0 and 2 and box 1 is
                // skipped.
                int boxIndex = 0;
                int xPos;
                while(GameCanvas.musicEnabled && (xPos = block.indexOf("@x", searchPos)) != -1) {
                    int valuePos = block.indexOf("=", xPos) + 1;
                    int x = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@y", valuePos)) + 1;
                    int y = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@type", valuePos)) + 1;
                    int type = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@tid", valuePos)) + 1;
                    int tid = Integer.parseInt(block.substring(valuePos, block.indexOf("|", valuePos)));
                    // 检查宝箱是否已被拾取
                    boolean isNew = true;
                    // rewardLog entries are int[] holding the scene first and the box index
                    // second.
                    int count = this.game.rewardLog.size();
                    for(int k = 0; k < count; ++k) {
                        int[] entry;
                        if ((entry = (int[])this.game.rewardLog.elementAt(k))[0] == GameMain.currentScene && entry[1] == boxIndex) {
                            isNew = false;
                            break;
                        }
                    }

                    // 如果宝箱未被拾取，则创建宝箱对象
                    if (isNew) {
                        // The Effect carries the box: spriteId is the type, spriteFrame the tid,
                        // and lifetime the box index used in the rewardLog match.
                        Effect box;
                        (box = new Effect(0, x, y)).spriteId = type;
                        box.spriteFrame = tid;
                        box.lifetime = boxIndex;
                        this.game.loot.addElement(box);
                    }

                    ++boxIndex;
                    searchPos = valuePos;
                }

                pos = blockStart;
            } else if (tag.equals("npcState")) {
                // 解析NPC状态
                int blockStart = text.indexOf("\r\n", pos) + 1;
                String block = text.substring(blockStart, text.indexOf("@npcEnd", blockStart));
                // The NPC id comes from the first @id in the block and ends at a line break, so
                // npcState keys sit one per line, unlike the '|' records of monsters and boxes.
                int idPos = block.indexOf("=", block.indexOf("@id", 0)) + 1;
                int npcId = Integer.parseInt(block.substring(idPos, block.indexOf("\r\n", idPos)));
                boolean visited = false;
                int count = this.game.visitedList.size();
                for(int k = 0; k < count; ++k) {
                    int[] entry;
                    // NPCs use visitedList type 0, the same code as NPC events, so one entry hides
                    // both.
                    if ((entry = (int[])this.game.visitedList.elementAt(k))[0] == GameMain.currentScene && entry[1] == 0 && entry[2] == npcId) {
                        visited = true;
                        break;
                    }
                }

                if (!visited) {
                    // 创建NPC对象
                    int type = 1;
                    // type defaults to 1 when no @type follows the id.
                    int typePos = block.indexOf("@type", idPos);
                    if (typePos != -1) {
                        typePos = block.indexOf("=", typePos) + 1;
                        type = Integer.parseInt(block.substring(typePos, block.indexOf("\r\n", typePos)));
                    }

                    // If @type was absent, typePos is -1, which indexOf treats as 0, so @x is then
                    // searched from the top of the block.
                    int valuePos = block.indexOf("=", block.indexOf("@x", typePos)) + 1;
                    int x = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@y", valuePos)) + 1;
                    int y = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    valuePos = block.indexOf("=", block.indexOf("@dir", valuePos)) + 1;
                    int dir = Integer.parseInt(block.substring(valuePos, block.indexOf("\r\n", valuePos)));
                    // The first constructor argument is SharedData.items[npcId].index narrowed to
                    // a byte, so npcId must be a valid index into SharedData.items or the lookup
                    // throws.
                    Actor actor;
                    (actor = new Actor(this.game, (byte)SharedData.items[npcId].index, npcId, x, y, type)).playFrame(dir, 0, -1);
                    // 有@walk标记时设置该标志
                    if (block.indexOf("@walk") != -1) {
                        // @walk is searched across the whole block, not at a fixed place, and its
                        // value is not read.
                        actor.isDead = true;
                    }

                    this.game.actors.addElement(actor);
                }

                pos = blockStart;
            } else if (tag.equals("npcEventS")) {
                pos = text.indexOf("\r\n", pos) + 1;
                // NPC events are parsed as type 0, matching the code used for NPC visits in
                // visitedList.
                this.parseEvent(text.substring(pos, text.indexOf("npcEventE", pos)), 0);
            } else if (tag.equals("conEventS")) {
                pos = text.indexOf("\r\n", pos) + 1;
                // Condition events are parsed as type 2, the only type that can carry a condition
                // triple.
                this.parseEvent(text.substring(pos, text.indexOf("conEventE", pos)), 2);
            }
        }

    }

    /**
     * 解析动作命令（根据命令名称创建不同的ActionCommand对象）
     * @param text 命令文本行
     * @return 解析后的ActionCommand对象，未知命令返回null
     */
    private ActionCommand parseCommand(String text) {
        // searchPos is shared by the multi-record commands NPCMOVE, SENDMAN, PLAYANI and
        // MONSTERITEM to step from one record to the next.
        int searchPos = 0;
        ActionCommand command;
        // The name is the text before the first '|'; a line with no '|' makes substring throw. A
        // missing key makes indexOf return -1, which the following indexOf("=") treats as 0, so
        // the line's first value is read in its place.
        String name = text.substring(0, text.indexOf("|"));

        // STAGECHANGE: 场景切换命令
        if (name.equals("STAGECHANGE")) {
            // Each STAGECHANGE key is searched from the line start, so key order within the line
            // does not matter.
            int p = text.indexOf("=", text.indexOf("@map")) + 1;
            int map = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@x")) + 1;
            int x = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@y")) + 1;
            int y = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@dir")) + 1;
            int dir = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            // The trailing int of each constructor is the command code; code 0 carries the target
            // map, position and direction.
            command = new ActionCommand(map, x, y, dir, 0);
        // EFFECTSCREEN: 屏幕效果命令
        } else if (name.equals("EFFECTSCREEN")) {
            int p = text.indexOf("@a");
            // Without @a the effect number stays -1.
            int effect = -1;
            if (p != -1) {
                p = text.indexOf("=", p) + 1;
                effect = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            }

            command = new ActionCommand(effect, 19);
        // GETTASK: 获取任务命令
        } else if (name.equals("GETTASK")) {
            int p = text.indexOf("=", text.indexOf("@taskID")) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 1);
        // SETTASK: 设置任务阶段命令
        } else if (name.equals("SETTASK")) {
            int p = text.indexOf("=", text.indexOf("@taskID")) + 1;
            int taskId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@stage")) + 1;
            int stage = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            command = new ActionCommand(taskId, stage, 3);
        // OVERTASK: 完成任务命令
        } else if (name.equals("OVERTASK")) {
            int p = text.indexOf("=", text.indexOf("@taskID")) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 20);
        // GIVEUPTASK: 放弃任务命令
        } else if (name.equals("GIVEUPTASK")) {
            int p = text.indexOf("=", text.indexOf("@taskID")) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 37);
        // REINIT: 重新初始化命令
        } else if (name.equals("REINIT")) {
            command = new ActionCommand(2);
        // SPEAK: 对话命令
        } else if (name.equals("SPEAK")) {
            int p = text.indexOf("=", text.indexOf("@man")) + 1;
            int man = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@str")) + 1;
            // The spoken text is taken as-is up to the next '|', so dialogue cannot contain '|'.
            String words = text.substring(p, text.indexOf("|", p));
            command = new ActionCommand(words, man, 4);
        // SMS: 短信发送命令
        } else if (name.equals("SMS")) {
            int p = text.indexOf("=", text.indexOf("@costid")) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 45);
        // SENCELAYOUT: 场景图层命令
        } else if (name.equals("SENCELAYOUT")) {
            // @isbg only has to be present; its value is never read.
            boolean isBackground = text.indexOf("@isbg") != -1;
            int p;
            String source;
            // @src is read only for background layouts; otherwise source stays null.
            if (isBackground && (p = text.indexOf("@src")) != -1) {
                p = text.indexOf("=", p) + 1;
                source = text.substring(p, text.indexOf("|", p));
            } else {
                source = null;
            }

            int layer = -1;
            // The layer stays -1 unless a non-empty source was read and @islapin is present.
            if (source != null && !source.equals("")) {
                p = text.indexOf("@islapin");
                if (p != -1) {
                    p = text.indexOf("=", p) + 1;
                    layer = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                }
            }

            command = new ActionCommand(isBackground, source, layer, 5);
        // GOTOEVENT: 跳转到事件命令
        } else if (name.equals("GOTOEVENT")) {
            int p = text.indexOf("=", text.indexOf("@beid")) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 6);
        // DELEVENT: 删除事件命令
        } else if (name.equals("DELEVENT")) {
            int p = text.indexOf("=", text.indexOf("@beid")) + 1;
            int eventId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            // Without @map the command targets the current scene.
            int map = GameMain.currentScene;
            int mapPos = text.indexOf("@map");
            if (mapPos != -1) {
                mapPos = text.indexOf("=", mapPos) + 1;
                map = Integer.parseInt(text.substring(mapPos, text.indexOf("|", mapPos)));
            }

            command = new ActionCommand(eventId, map, 7);
        // RECEVENT: 记录事件命令
        } else if (name.equals("RECEVENT")) {
            int p = text.indexOf("=", text.indexOf("@beid")) + 1;
            int eventId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            // RECEVENT requires @map, unlike DELEVENT, which falls back to the current scene.
            p = text.indexOf("=", text.indexOf("@map")) + 1;
            command = new ActionCommand(eventId, Integer.parseInt(text.substring(p, text.indexOf("|", p))), 25);
        // MOVESCREEN: 移动屏幕命令
        } else if (name.equals("MOVESCREEN")) {
            int p = text.indexOf("=", text.indexOf("@x")) + 1;
            int x = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@y")) + 1;
            int y = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            // -1 means the screen centre and -99 a hero position, with x taking hero.originY and y
            // taking hero.originX. Example: on a 240-pixel-wide screen x = -1 becomes 120.
            int targetX = x == -1 ? GameMain.canvas.screenWidth / 2 : (x == -99 ? this.game.hero.originY : x);
            if (y == -1) {
                y = GameMain.canvas.screenHeight / 2;
            } else if (y == -99) {
                y = this.game.hero.originX;
            }
            p = text.indexOf("=", text.indexOf("@speed")) + 1;
            int speed = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            // Code 8 receives the resolved coordinates, never the raw -1 or -99.
            command = new ActionCommand(targetX, y, speed, 8);
        // FOCUSSCREEN: 聚焦屏幕命令
        } else if (name.equals("FOCUSSCREEN")) {
            int p = text.indexOf("=", text.indexOf("@man")) + 1;
            int man = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@speed")) + 1;
            int speed = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            command = new ActionCommand(man, speed, 10);
        // NPCMOVE: NPC移动命令
        } else if (name.equals("NPCMOVE")) {
            Vector moves = new Vector(3);
            int manPos;
            // Each record adds one row {man, x, y, dir}. searchPos ends at the dir value, so the
            // next @man is found in the following record.
            while(GameCanvas.musicEnabled && (manPos = text.indexOf("@man", searchPos)) != -1) {
                int p = text.indexOf("=", manPos) + 1;
                int man = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@x", p)) + 1;
                int x = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@y", p)) + 1;
                int y = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                searchPos = text.indexOf("=", text.indexOf("@dir", p)) + 1;
                int dir = Integer.parseInt(text.substring(searchPos, text.indexOf("|", searchPos)));
                // Same -1 and -99 substitutions as MOVESCREEN, applied per record.
                if (x == -1) {
                    x = GameMain.canvas.screenWidth / 2;
                } else if (x == -99) {
                    x = this.game.hero.originY;
                }
                if (y == -1) {
                    y = GameMain.canvas.screenHeight / 2;
                } else if (y == -99) {
                    y = this.game.hero.originX;
                }
                moves.addElement(new int[]{man, x, y, dir});
            }

            int[] dims = new int[]{moves.size(), 4};
            // Array.newInstance builds a rows-by-4 int table whose rows are then replaced by the
            // arrays held in the Vector. With no records the table has length 0.
            int[][] table = (int[][]) Array.newInstance(Integer.TYPE, dims);

            for(int k = 0; k < table.length; ++k) {
                table[k] = (int[])moves.elementAt(k);
            }

            command = new ActionCommand(table, 9);
        // GOTOSHOP: 商店命令
        } else if (name.equals("GOTOSHOP")) {
            int p = text.indexOf("=", text.indexOf("@a")) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 11);
        // SELEVENT: 选择事件命令
        } else if (name.equals("SELEVENT")) {
            int p = text.indexOf("=", text.indexOf("@a")) + 1;
            int end = text.indexOf("|", p);
            // @a gives the option count, and that many @str/@beid pairs are read in order.
            int count = Integer.parseInt(text.substring(p, end));
            String[] options = new String[count];
            int[] targets = new int[count];

            for(int k = 0; k < count; ++k) {
                // Each pair search starts from p, which after the first pass sits at the previous
                // @beid value, so pairs are read left to right. Example:
                // @a=2|@str=Yes|@beid=7|@str=No|@beid=8| gives options {Yes, No} and targets {7,
                // 8}.
                int strPos = text.indexOf("=", text.indexOf("@str", p)) + 1;
                options[k] = text.substring(strPos, text.indexOf("|", strPos));
                p = text.indexOf("=", text.indexOf("@beid", strPos)) + 1;
                end = text.indexOf("|", p);
                targets[k] = Integer.parseInt(text.substring(p, end));
            }

            Integer.parseInt(text.substring(p, end));
            command = new ActionCommand(options, targets, 12);
        // ISHAVEITEM: 检查物品命令
        } else if (name.equals("ISHAVEITEM")) {
            int p = text.indexOf("=", text.indexOf("@type")) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@id", p)) + 1;
            int itemId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            int count = 1;
            // @count is optional and defaults to 1; when present it must come before the @beid
            // keys, because those are searched from p.
            if (text.indexOf("@count", p) != -1) {
                p = text.indexOf("=", text.indexOf("@count", p)) + 1;
                count = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            }

            // Two @beid keys follow: the first is stored as yesEvent and the second as noEvent.
            p = text.indexOf("=", text.indexOf("@beid", p)) + 1;
            int yesEvent = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@beid", p)) + 1;
            int noEvent = Integer.parseInt(text.substring(p, text.indexOf("|", p)));

            command = new ActionCommand(type, itemId, count, yesEvent, noEvent, 13);
        // LOSTITEM: 丢失物品命令
        } else if (name.equals("LOSTITEM")) {
            int p = text.indexOf("=", text.indexOf("@type")) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@id", p)) + 1;
            int itemId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            int count = 1;
            if (text.indexOf("@count", p) != -1) {
                // The count's position is kept in countPos here, leaving p unchanged.
                int countPos = text.indexOf("=", text.indexOf("@count", p)) + 1;
                count = Integer.parseInt(text.substring(countPos, text.indexOf("|", countPos)));
            }

            command = new ActionCommand(type, itemId, count, 15);
        // GETITEM: 获得物品命令
        } else if (name.equals("GETITEM")) {
            int p = text.indexOf("=", text.indexOf("@type")) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@id", p)) + 1;
            int itemId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            int count = 1;
            if (text.indexOf("@count", p) != -1) {
                int countPos = text.indexOf("=", text.indexOf("@count", p)) + 1;
                count = Integer.parseInt(text.substring(countPos, text.indexOf("|", countPos)));
            }

            command = new ActionCommand(type, itemId, count, 17);
        // ISHAVEMONEY: 检查金钱命令
        } else if (name.equals("ISHAVEMONEY")) {
            // The two ids come from the first two @beid keys. @money is searched from the line
            // start, so its place in the line does not matter.
            int p = text.indexOf("=", text.indexOf("@beid", 0)) + 1;
            int yesEvent = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@beid", p)) + 1;
            int noEvent = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@money")) + 1;
            command = new ActionCommand(yesEvent, noEvent, Integer.parseInt(text.substring(p, text.indexOf("|", p))), 14);
        // ISSMS: 检查短信命令
        } else if (name.equals("ISSMS")) {
            int p = text.indexOf("=", text.indexOf("@beid", 0)) + 1;
            int yesEvent = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@beid", p)) + 1;
            int noEvent = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@costid")) + 1;
            command = new ActionCommand(yesEvent, noEvent, Integer.parseInt(text.substring(p, text.indexOf("|", p))), 46);
        // LOSTMONEY: 丢失金钱命令
        } else if (name.equals("LOSTMONEY")) {
            int p = text.indexOf("=", text.indexOf("@money")) + 1;
            int money = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            command = new ActionCommand(money, 16);
        // GETMONEY: 获得金钱命令
        } else if (name.equals("GETMONEY")) {
            int p = text.indexOf("=", text.indexOf("@money")) + 1;
            int money = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            command = new ActionCommand(money, 18);
        // GAMEHINT: 游戏提示命令
        } else if (name.equals("GAMEHINT")) {
            int p = text.indexOf("=", text.indexOf("@type")) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@str")) + 1;
            String hint = text.substring(p, text.indexOf("|", p));
            command = new ActionCommand(hint, type, 21);
        // SETMOTION: 设置动作命令
        } else if (name.equals("SETMOTION")) {
            int p = text.indexOf("=", text.indexOf("@count")) + 1;
            int count = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            int[][] motions = null;
            // With a count of 0 or less, motions stays null, the loop does not run, and the
            // command receives null.
            if (count > 0) {
                int[] dims = new int[]{count, 2};
                motions = (int[][]) Array.newInstance(Integer.TYPE, dims);
            }

            for(int k = 0; k < count; ++k) {
                // Each row is {man, a}. The @a search starts after the man value, so it takes this
                // record's @a.
                int manPos = text.indexOf("=", text.indexOf("@man", p)) + 1;
                int end = text.indexOf("|", manPos);
                motions[k][0] = Integer.parseInt(text.substring(manPos, end));
                p = text.indexOf("=", text.indexOf("@a", manPos)) + 1;
                end = text.indexOf("|", p);
                motions[k][1] = Integer.parseInt(text.substring(p, end));
            }

            command = new ActionCommand(motions, 22);
        // DELVECTOR: 删除记录命令
        } else if (name.equals("DELVECTOR")) {
            int p = text.indexOf("=", text.indexOf("@type", 0)) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@id", p)) + 1;
            int id = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@map", p)) + 1;
            // The record layout {map, type, id} matches the visitedList entries checked in
            // parseEvent and parseObjects.
            int[] record = new int[]{Integer.parseInt(text.substring(p, text.indexOf("|", p))), type, id};
            command = new ActionCommand(null, record, 23);
        // RECVECTOR: 添加记录命令
        } else if (name.equals("RECVECTOR")) {
            int p = text.indexOf("=", text.indexOf("@type", 0)) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@id", p)) + 1;
            int id = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@map", p)) + 1;
            int[] record = new int[]{Integer.parseInt(text.substring(p, text.indexOf("|", p))), type, id};
            command = new ActionCommand(null, record, 24);
        // SETSENDPLACE: 设置传送点命令
        } else if (name.equals("SETSENDPLACE")) {
            int p = text.indexOf("=", text.indexOf("@placeid", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 26);
        // SENDMAN: 传送角色命令
        } else if (name.equals("SENDMAN")) {
            // Parsed exactly like NPCMOVE, giving the same {man, x, y, dir} rows under code 27.
            Vector moves = new Vector(3);
            int manPos;
            while(GameCanvas.musicEnabled && (manPos = text.indexOf("@man", searchPos)) != -1) {
                int p = text.indexOf("=", manPos) + 1;
                int man = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@x", p)) + 1;
                int x = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@y", p)) + 1;
                int y = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                searchPos = text.indexOf("=", text.indexOf("@dir", p)) + 1;
                int dir = Integer.parseInt(text.substring(searchPos, text.indexOf("|", searchPos)));
                if (x == -1) {
                    x = GameMain.canvas.screenWidth / 2;
                } else if (x == -99) {
                    x = this.game.hero.originY;
                }
                if (y == -1) {
                    y = GameMain.canvas.screenHeight / 2;
                } else if (y == -99) {
                    y = this.game.hero.originX;
                }
                moves.addElement(new int[]{man, x, y, dir});
            }

            int[] dims = new int[]{moves.size(), 4};
            int[][] table = (int[][]) Array.newInstance(Integer.TYPE, dims);

            for(int k = 0; k < table.length; ++k) {
                table[k] = (int[])moves.elementAt(k);
            }

            command = new ActionCommand(table, 27);
        // RELIVE: 复活命令
        } else if (name.equals("RELIVE")) {
            command = new ActionCommand(28);
        // CLEANPOINT: 清除点命令
        } else if (name.equals("CLEANPOINT")) {
            command = new ActionCommand(38);
        // GAMESTART: 游戏开始命令
        } else if (name.equals("GAMESTART")) {
            command = new ActionCommand(39);
        // GAMEOVER: 游戏结束命令
        } else if (name.equals("GAMEOVER")) {
            command = new ActionCommand(42);
        // DELANI: 删除动画命令
        } else if (name.equals("DELANI")) {
            int p = text.indexOf("=", text.indexOf("@id", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 44);
        // PLAYANI: 播放动画命令
        } else if (name.equals("PLAYANI")) {
            Vector animations = new Vector(3);
            int idPos;
            // Each record gives an 8-field row {id, type, typeid, x, y, action, loop, laststop}.
            // Keys are searched from the previous value, so they must keep this order, and @type
            // must come before @typeid or its search would land on @typeid.
            while(GameCanvas.musicEnabled && (idPos = text.indexOf("@id", searchPos)) != -1) {
                int p = text.indexOf("=", idPos) + 1;
                int aniId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@type", p)) + 1;
                int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@typeid", p)) + 1;
                int typeId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@x", p)) + 1;
                int x = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@y", p)) + 1;
                int y = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@action", p)) + 1;
                int action = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@loop", p)) + 1;
                int loop = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                searchPos = text.indexOf("=", text.indexOf("@laststop", p)) + 1;
                animations.addElement(new int[]{aniId, type, typeId, x, y, action,
                        loop, Integer.parseInt(text.substring(searchPos, text.indexOf("|", searchPos)))});
            }

            int[] dims = new int[]{animations.size(), 8};
            int[][] table = (int[][]) Array.newInstance(Integer.TYPE, dims);
            for(int k = 0; k < table.length; ++k) {
                table[k] = (int[])animations.elementAt(k);
            }

            command = new ActionCommand(table, 43);
        // GAMESAVE: 游戏保存命令
        } else if (name.equals("GAMESAVE")) {
            int p = text.indexOf("=", text.indexOf("@a", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 40);
        // WAIT: 等待命令
        } else if (name.equals("WAIT")) {
            int p = text.indexOf("=", text.indexOf("@a", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 29);
        // MONSTERITEM: 怪物物品命令
        } else if (name.equals("MONSTERITEM")) {
            Vector items = new Vector(3);
            int idPos;
            // Rows are {id, type, tid, rnd}; reading @rnd moves searchPos into the next record.
            while(GameCanvas.musicEnabled && (idPos = text.indexOf("@id", searchPos)) != -1) {
                int p = text.indexOf("=", idPos) + 1;
                int monsterId = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@type", p)) + 1;
                int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                p = text.indexOf("=", text.indexOf("@tid", p)) + 1;
                int tid = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
                searchPos = text.indexOf("=", text.indexOf("@rnd", p)) + 1;
                items.addElement(new int[]{monsterId, type, tid,
                        Integer.parseInt(text.substring(searchPos, text.indexOf("|", searchPos)))});
            }

            int[] dims = new int[]{items.size(), 4};
            int[][] table = (int[][]) Array.newInstance(Integer.TYPE, dims);

            for(int k = 0; k < table.length; ++k) {
                table[k] = (int[])items.elementAt(k);
            }

            command = new ActionCommand(table, 30);
        // DELMONSTERITEM: 删除怪物物品命令
        } else if (name.equals("DELMONSTERITEM")) {
            int p = text.indexOf("=", text.indexOf("@id", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 31);
        // ADDPOINT: 添加点数命令
        } else if (name.equals("ADDPOINT")) {
            int p = text.indexOf("=", text.indexOf("@type", 0)) + 1;
            int type = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@num", p)) + 1;
            command = new ActionCommand(type, Integer.parseInt(text.substring(p, text.indexOf("|", p))), 32);
        // COUNTKILL: 计数杀敌命令
        } else if (name.equals("COUNTKILL")) {
            int p = text.indexOf("=", text.indexOf("@id", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 33);
        // DELCOUNTKILL: 删除杀敌计数命令
        } else if (name.equals("DELCOUNTKILL")) {
            int p = text.indexOf("=", text.indexOf("@id", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 34);
        // COUNTTIME: 计数时间命令
        } else if (name.equals("COUNTTIME")) {
            int p = text.indexOf("=", text.indexOf("@id", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 35);
        // DELCOUNTTIME: 删除时间计数命令
        } else if (name.equals("DELCOUNTTIME")) {
            command = new ActionCommand(36);
        // QUAKE: 震动效果命令
        } else if (name.equals("QUAKE")) {
            int p = text.indexOf("=", text.indexOf("@a", 0)) + 1;
            command = new ActionCommand(Integer.parseInt(text.substring(p, text.indexOf("|", p))), 41);
        } else {
            // Unknown names yield null, which parseEvent still appends to the event.
            command = null;
        }

        return command;
    }

    /**
     * 加载指定ID的地图文件
     * @param mapId 地图ID
     */
    public final void loadMap(int mapId) {
        String path = (new StringBuffer("/maps/")).append(String.valueOf(mapId) + "jb.txt").toString();
        // Example: mapId 12 reads "/maps/12jb.txt". A missing or empty file returns at once,
        // leaving every game list and pendingMessage untouched.
        String text = GameMain.canvas.readText(path);

        // 地图文件不存在时直接返回
        if (text == null || text.equals("")) {
            return;
        }

        // Only while GameMain.paused is set does the @city marker decide canvas visibility and
        // music: a city map gets track 0 with the canvas visible, any other map gets track 1 with
        // it hidden.
        int cityPos = text.indexOf("@city", 0);
        // 根据是否有@city标记设置状态
        if (GameMain.paused) {
            if (cityPos == -1) {
                GameMain.canvas.visible = false;
                GameMain.music.play((byte)1, -1);
            } else {
                GameMain.canvas.visible = true;
                GameMain.music.play((byte)0, -1);
            }
        }

        // 解析地图名称
        int pos = text.indexOf("@name", 0);
        // When @name is absent, pos stays -1 and the phase search starts from the top, because
        // indexOf treats a negative start as 0.
        if (pos != -1) {
            pos = text.indexOf("=", pos) + 1;
            int end = text.indexOf("\r\n", pos);
            this.game.pendingMessage = text.substring(pos, end);
        } else {
            this.game.pendingMessage = null;
        }

        // Each pass handles one @phase block. The method returns when no further @phase is found,
        // and skips every block if GameCanvas.musicEnabled is false.
        while(GameCanvas.musicEnabled) {
            int phasePos = text.indexOf("@phase", pos);
            if (phasePos == -1) {
                return;
            }
            // 阶段名位于"@phase"与"Start"之间，如"All"或"<编号>set<阶段>"
            int nameStart = text.indexOf("e", phasePos) + 1;
            // The "e" found above is the last letter of "@phase" itself, so nameStart is phasePos
            // + 6.
            String phase = text.substring(nameStart, text.indexOf("Start", nameStart));
            // The All block loads on every call, whatever the task state.
            if (phase.equals("All")) {
                int blockStart = text.indexOf("\r\n", nameStart) + 1;
                int blockEnd = text.indexOf("@phaseEnd", blockStart);
                this.parseObjects(text.substring(blockStart, blockEnd));
                // blockEnd + 1 steps past the '@' of "@phaseEnd", so the next "@phase" search
                // cannot match the end marker of the block just read.
                pos = blockEnd + 1;
                // On screen state 13, progress is set to 10 after each loaded block.
                if (GameMain.screenState == 13) {
                    this.game.setProgress(10, false);
                }
                continue;
            }

            // The digits before "set" index GameState.npcs, and the text after it is a stage
            // number or "Over". Example: "3setOver" gives taskId 3 and stage -1.
            int setPos = phase.indexOf("set");
            int taskId = Integer.parseInt(phase.substring(0, setPos));
            int stage;
            if (!phase.substring(setPos + 3, phase.length()).equals("Over")) {
                stage = Integer.parseInt(phase.substring(setPos + 3, phase.length()));
            } else {
                stage = -1;
            }

            int blockStart = text.indexOf("\r\n", nameStart) + 1;
            int blockEnd = text.indexOf("@phaseEnd", blockStart);
            // && binds tighter than ||. An "Over" block (stage -1) loads only when
            // npcs[taskId].completed is set. A numbered block loads only when that flag is clear
            // and state equals the stage. With state 2 and the flag clear, "3set2" loads and
            // "3setOver" does not.
            if (stage == -1 && GameState.npcs[taskId].completed || GameState.npcs[taskId].state == stage && !GameState.npcs[taskId].completed) {
                this.parseObjects(text.substring(blockStart, blockEnd));
                if (GameMain.screenState == 13) {
                    this.game.setProgress(10, false);
                }
            }
            // pos advances whether or not the block matched, so skipped blocks are never looked at
            // again.
            pos = blockEnd + 1;
        }
    }
}
