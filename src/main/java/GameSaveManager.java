/*
 * Saves the game into one record per slot and restores it. saveGame gathers state from GameMain,
 * the hero, and static tables (Player2.skills, GameState.npcs, BigMapConfig.areaFlags). It writes
 * them through writeInts, writeTable and writeItem, and loadGame reads them back with the matching
 * read helpers in the same order. A field added on one side must be added at the same position on
 * the other, or every later value is read shifted. loadGameStore reads only the leading time value
 * to fill the canvas labels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * 存档：三个存档位，每位一个 RecordStore ("save0" .. "save2")，数据在记录 1。记录开头是游戏时间
 * (long, 秒)，loadGameStore 只读这一项；其后是标记 SAVE_TAG 和游戏状态。表和列表都先写长度。
 * 购买的功能不存档。
 */
public final class GameSaveManager {
    /**
     * loadGame returns false before touching the game when the second value of a record differs
     * from this tag.
     */
    private static final int SAVE_TAG = 0x53415631;
    /**
     * When game is null, saveGame and loadGame do nothing; canvas only receives slot time labels.
     */
    GameMain game;
    GameCanvas canvas;

    public GameSaveManager(GameMain game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Start-up: shows the play time of every saved slot; empty slots keep their label.
     */
    public void loadGameStore() {
        for (int slot = 0; slot < 3; slot++) {
            byte[] data = readRecord(slot);
            if (data == null) {
                continue;
            }
            try {
                // Only the first eight bytes are read; a shorter record throws and the exception
                // is swallowed, so that slot keeps its label.
                long seconds = new DataInputStream(new ByteArrayInputStream(data)).readLong();
                canvas.setTimeLabel(slot, seconds);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores the slot into game. False for an empty, unreadable or foreign record; then nothing
     * has been changed.
     */
    public boolean loadGame(int slot) {
        byte[] data = readRecord(slot);
        if (data == null || game == null) {
            return false;
        }
        Player2 hero = game.hero;
        long seconds;
        int scene, gold, dir, bonusCount;
        boolean bonusActive;
        // Eighteen hero ints, in the order of saveGame's h array: index 0 is originY and index 17
        // is curTask.
        int[] h = new int[18];
        int[] skillIds, taskFlags, skillLevels, taskStates, areaShown;
        int[][] quickSlots, pendingPos, visitedList, rewardLog, blockedTiles, scheduleList;
        FrameInfo[] equipment = new FrameInfo[6];
        FrameInfo[] inventory;
        boolean[] taskDone;
        // 先全部读入局部变量，读完才改动游戏
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            seconds = in.readLong();
            if (in.readInt() != SAVE_TAG) {
                return false;
            }
            scene = in.readInt();
            gold = in.readInt();
            // Holds only the saved facing, frameIndex % 4; it is restored through playFrame with 0
            // as the second argument.
            dir = in.readInt();
            for (int i = 0; i < h.length; i++) {
                h[i] = in.readInt();
            }
            skillIds = readInts(in);
            quickSlots = readTable(in);
            for (int i = 0; i < 6; i++) {
                equipment[i] = in.readBoolean() ? readItem(in) : null;
            }
            inventory = new FrameInfo[in.readInt()];
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = readItem(in);
            }
            taskFlags = readInts(in);
            skillLevels = readInts(in);
            int n = in.readInt();
            taskDone = new boolean[n];
            taskStates = new int[n];
            for (int i = 0; i < n; i++) {
                taskDone[i] = in.readBoolean();
                taskStates[i] = in.readInt();
            }
            pendingPos = readTable(in);
            visitedList = readTable(in);
            rewardLog = readTable(in);
            blockedTiles = readTable(in);
            scheduleList = readTable(in);
            areaShown = readInts(in);
            bonusActive = in.readBoolean();
            bonusCount = in.readInt();
        } catch (Exception e) {
            return false;
        }

        // The saved seconds become the base that saveGame adds the elapsed time to.
        game.lastTime = seconds;
        GameMain.currentScene = scene;
        GameMain.gold = gold;
        hero.originY = h[0];
        hero.originX = h[1];
        hero.playFrame(dir, 0, -1);
        hero.level = h[2];
        hero.exp = h[3];
        hero.str = h[4];
        hero.vit = h[5];
        hero.agi = h[6];
        hero.spi = h[7];
        hero.strBonus = h[8];
        hero.vitBonus = h[9];
        hero.agiBonus = h[10];
        hero.spiBonus = h[11];
        hero.attrPointPool = h[12];
        hero.freeAttrPoints = h[13];
        hero.attrPointsEarned = h[14];
        hero.freeSkillPoints = h[15];
        hero.skillPointsEarned = h[16];
        hero.curTask = h[17];
        copy(skillIds, hero.skillIds);
        // Saved rows beyond the hero's quick-slot count are dropped; hero rows with no saved row
        // keep their current values.
        for (int i = 0; i < quickSlots.length && i < hero.quickSlots.length; i++) {
            copy(quickSlots[i], hero.quickSlots[i]);
        }
        for (int i = 0; i < 6; i++) {
            hero.equipment[i] = equipment[i];
        }
        // The inventory is replaced entirely by the saved list, not merged with it.
        hero.inventory.removeAllElements();
        for (int i = 0; i < inventory.length; i++) {
            hero.inventory.addElement(inventory[i]);
        }
        copy(taskFlags, hero.taskFlags);
        // 技能：等级，-1 表示未学，按新游戏的方式重建
        for (int i = 0; i < skillLevels.length && i < Player2.skills.length; i++) {
            if (skillLevels[i] < 0) {
                Player2.skills[i] = null;
                continue;
            }
            // Each learned skill is a fresh CombatUnit built from MagicTable entry i, and then
            // only its level is set and scaled. Any other unit state is not restored, and skills
            // past the saved count keep their current objects.
            MagicEntry def = MagicTable.get(i);
            Player2.skills[i] = new CombatUnit(game, def.aniId, def.index, 1);
            Player2.skills[i].level = skillLevels[i];
            ActorUpdater.scaleForLevel(Player2.skills[i]);
        }
        // NPC entries past the saved count keep their current completed and state values.
        for (int i = 0; i < taskDone.length && i < GameState.npcs.length; i++) {
            GameState.npcs[i].completed = taskDone[i];
            GameState.npcs[i].state = taskStates[i];
        }
        // setRows empties each Vector and refills it with the saved rows.
        setRows(game.pendingPos, pendingPos);
        setRows(game.visitedList, visitedList);
        setRows(game.rewardLog, rewardLog);
        // blockedTiles is a plain array field, so it is replaced by the array read from the
        // record.
        game.blockedTiles = blockedTiles;
        setRows(game.scheduleList, scheduleList);
        // Only column 1 of each areaFlags row is saved and restored; the other columns are
        // untouched.
        for (int i = 0; i < areaShown.length && i < BigMapConfig.areaFlags.length; i++) {
            BigMapConfig.areaFlags[i][1] = areaShown[i];
        }
        game.bonusActive = bonusActive;
        game.bonusCount = bonusCount;
        return true;
    }

    /**
     * Writes the game into slot 0-2 and updates that slot's time label.
     */
    public void saveGame(int slot) {
        if (slot < 0 || slot > 2 || game == null) {
            return;
        }
        Player2 hero = game.hero;
        // For example, with lastTime 600 and startTime 90,000 ms before now, the result is 600 +
        // 90 = 690 seconds.
        long seconds = game.lastTime + (System.currentTimeMillis() - game.startTime) / 1000;
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(seconds);
            out.writeInt(SAVE_TAG);
            out.writeInt(GameMain.currentScene);
            out.writeInt(GameMain.gold);
            // Keeps only the facing. For example, frameIndex 22 is stored as 2, and the group 22 /
            // 4 = 5 is lost.
            out.writeInt(hero.frameIndex % 4);
            // This order must match loadGame's h[0] to h[17] assignments.
            int[] h = {hero.originY, hero.originX, hero.level, hero.exp, hero.str, hero.vit, hero.agi, hero.spi,
                    hero.strBonus, hero.vitBonus, hero.agiBonus, hero.spiBonus, hero.attrPointPool,
                    hero.freeAttrPoints, hero.attrPointsEarned, hero.freeSkillPoints, hero.skillPointsEarned,
                    hero.curTask};
            for (int i = 0; i < h.length; i++) {
                out.writeInt(h[i]);
            }
            writeInts(out, hero.skillIds);
            writeTable(out, hero.quickSlots);
            for (int i = 0; i < 6; i++) {
                // A presence flag comes first, so an empty equipment slot is restored as null
                // without reading an item.
                out.writeBoolean(hero.equipment[i] != null);
                if (hero.equipment[i] != null) {
                    writeItem(out, hero.equipment[i]);
                }
            }
            out.writeInt(hero.inventory.size());
            for (int i = 0; i < hero.inventory.size(); i++) {
                writeItem(out, (FrameInfo) hero.inventory.elementAt(i));
            }
            writeInts(out, hero.taskFlags);
            int[] skillLevels = new int[Player2.skills.length];
            for (int i = 0; i < skillLevels.length; i++) {
                // -1 marks an unlearned skill, which loadGame turns back into null.
                skillLevels[i] = Player2.skills[i] == null ? -1 : Player2.skills[i].level;
            }
            writeInts(out, skillLevels);
            out.writeInt(GameState.npcs.length);
            for (int i = 0; i < GameState.npcs.length; i++) {
                out.writeBoolean(GameState.npcs[i].completed);
                out.writeInt(GameState.npcs[i].state);
            }
            // toTable copies the Vector into an int[][]; a non-array element makes copyInto throw,
            // which ends in "save error".
            writeTable(out, toTable(game.pendingPos));
            writeTable(out, toTable(game.visitedList));
            writeTable(out, toTable(game.rewardLog));
            writeTable(out, game.blockedTiles);
            writeTable(out, toTable(game.scheduleList));
            int[] areaShown = new int[BigMapConfig.areaFlags.length];
            for (int i = 0; i < areaShown.length; i++) {
                areaShown[i] = BigMapConfig.areaFlags[i][1];
            }
            writeInts(out, areaShown);
            out.writeBoolean(game.bonusActive);
            out.writeInt(game.bonusCount);
            byte[] data = bytes.toByteArray();
            // The store is created when missing. In a new store the first added record gets ID 1,
            // and later saves overwrite record 1.
            rs = RecordStore.openRecordStore("save" + slot, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            // The label changes only after the record has been written.
            canvas.setTimeLabel(slot, seconds);
        } catch (Exception e) {
            // On any failure the slot label stays unchanged, and the record keeps its old contents
            // unless a write had already succeeded.
            System.out.println("save error");
        } finally {
            close(rs);
        }
    }

    // 记录 1 的内容；没有存档或读不出时为 null
    private static byte[] readRecord(int slot) {
        if (slot < 0 || slot > 2) {
            return null;
        }
        RecordStore rs = null;
        try {
            // Opening without creation throws for a missing store, which yields null and so an
            // empty slot.
            rs = RecordStore.openRecordStore("save" + slot, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block closes the store on both the return and the exception path.
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // Close failures are ignored so that they cannot hide the read or save result.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // 物品：种类、编号、数量、镶孔行数及每行
    private static void writeItem(DataOutputStream out, FrameInfo item) throws IOException {
        out.writeInt(item.roleIndex);
        out.writeInt(item.stateIndex);
        out.writeInt(item.frameCount);
        // Null sockets are written as zero rows. readItem maps zero rows back to null, so an empty
        // non-null array also comes back as null.
        writeTable(out, item.sockets == null ? new int[0][] : item.sockets);
    }

    private static FrameInfo readItem(DataInputStream in) throws IOException {
        FrameInfo item = new FrameInfo();
        item.roleIndex = in.readInt();
        item.stateIndex = in.readInt();
        item.frameCount = in.readInt();
        int[][] sockets = readTable(in);
        item.sockets = sockets.length == 0 ? null : sockets;
        return item;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // Each list is length-prefixed; readInts sizes its array from this count.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeTable(DataOutputStream out, int[][] rows) throws IOException {
        out.writeInt(rows.length);
        for (int i = 0; i < rows.length; i++) {
            writeInts(out, rows[i]);
        }
    }

    private static int[][] readTable(DataInputStream in) throws IOException {
        // Rows are read as independent length-prefixed lists, so rows may differ in length.
        int[][] rows = new int[in.readInt()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readInts(in);
        }
        return rows;
    }

    private static int[][] toTable(Vector list) {
        int[][] rows = new int[list.size()][];
        // Elements are copied by reference into the new array, so the rows remain shared with the
        // Vector.
        list.copyInto(rows);
        return rows;
    }

    private static void setRows(Vector list, int[][] rows) {
        list.removeAllElements();
        for (int i = 0; i < rows.length; i++) {
            // Saved rows are added as they are, and become the live rows in the game's list.
            list.addElement(rows[i]);
        }
    }

    // 按较短的长度复制，表的大小变了也能读
    private static void copy(int[] src, int[] dst) {
        // For example, ten saved values into an eight-slot array copy eight; five into eight copy
        // five, and the last three keep their old values.
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }
}
