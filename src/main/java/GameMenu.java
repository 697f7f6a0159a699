/*
 * Runs the in-game pause menu: a strip of six pages (map, bag, status, skills, tasks, settings),
 * each with its own drawing and key handling. handleKey reads GameCanvas.stickyKeys and changes
 * the state fields, update wraps the indices and refreshes per-frame data, and draw renders the
 * result from the same fields. menuState is -1 while browsing the tab strip and holds the page
 * number once a page is entered. subState is the step within that page, and selectedIndex,
 * subIndex and cursorIndex point into the current list. open must run before the first draw,
 * because it resets the state and loads the two tab-strip images. The bag page's key handling uses
 * grid sizes that only draw computes.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
  /**
   * Columns of the inventory grid, recomputed by each bag-page draw from the panel width and read
   * by handleKey to move the cursor by whole rows.
   */
  private int gridCols;

  /**
   * Index of the first inventory row shown. handleKey raises or lowers it when the cursor leaves
   * the visible rows, and it is reset to 0 whenever the cursor is on an equipment slot.
   */
  private int gridScrollRow;

  private int gridRows;

  /**
   * Bag cursor. Values 0 to 5 are the six equipment slots, and any value from 6 up is inventory
   * slot cursorIndex - 6, so 6 is the first bag item.
   */
  private int cursorIndex;

  /**
   * -1 means the tab strip has focus. Otherwise it equals the activeTab value that was entered and
   * selects the branch in draw, handleKey and update.
   */
  private int menuState = -1;

  /**
   * Step within the current page, such as a list, a popup of actions or a confirmation. Several
   * handlers set it one below the target because handleKey increments it afterwards.
   */
  private int subState = 0;

  /**
   * Shared index whose meaning depends on the page: a highlighted button, a popup row, a map area,
   * a skill index in MagicTable, or the scroll position returned by drawScrollList.
   */
  private int selectedIndex = 0;

  private Image packageIcon = null;

  private Image bagIcon = null;

  private Image bigMapImage = null;

  private Image mapPointImage = null;

  private Image attributeImage = null;

  /**
   * Item the bag cursor points at, or the item being acted on while a popup or the gem-picking
   * step is open.
   */
  private FrameInfo selectedItem = null;

  private FrameInfo pendingItem = null;

  /**
   * Labels of the popup currently offered. Key handling tests the chosen label by string
   * comparison, so new labels must match those comparisons exactly.
   */
  private String[] actionOptions = null;

  private final int tabMap;

  private final int tabBag;

  private final int tabTask;

  private final int tabStatus;

  private final int tabSkill;

  private final int tabOptions;

  /**
   * Page number from 0 to 5, clamped at both ends by the tab-strip keys.
   */
  private int activeTab;

  /**
   * Which of the three visible tab slots is highlighted. update derives it from activeTab.
   */
  private int tabCursor;

  /**
   * Sub-choice made on the first step of a page. On the map page 0 is the world map and 1 the mini
   * map, and on the task page 0 is the main task and 1 the side-task list.
   */
  private int subMode;

  private String[] mapNames;

  int animCounter;

  /**
   * Position used to draw the skill tree. It eases towards cursorPrevPos on each draw, so it also
   * drives the scrolling animation.
   */
  private int[] cursorPos;

  /**
   * On the skill page this is the target that cursorPos eases towards. Key moves are accepted only
   * once the two arrays are equal.
   */
  private int[] cursorPrevPos;

  /**
   * Tells the next draw to (re)load page content, such as a task text, the help text or the
   * save-slot labels, or to start centring the skill tree. The draw clears it once done.
   */
  public boolean needsRefresh;

  /**
   * MagicTable entry for selectedIndex, reloaded by update while the skill tree is browsed. The
   * skill-page arrow keys navigate from it.
   */
  private MagicEntry pendingSkill;

  /**
   * Neighbouring skill found by the last arrow key on the skill page, or null when there is none
   * in that direction.
   */
  private MagicEntry chosenSkill;

  private int spareState;

  /**
   * Second-level index: the chosen settings entry, the selected row of a skill popup, or the
   * side-task list position saved while its text is shown.
   */
  private int subIndex;

  private String[] taskNames;

  /**
   * Lines shown on the task and settings pages. Depending on the step, they are side-task names,
   * wrapped text or save-slot labels.
   */
  private String[] textLines;

  /**
   * Task ids parallel to textLines, filled by collectTasks for the side-task list.
   */
  private int[] taskIds;

  private String[] settingsNames;

  private boolean musicOn;

  /**
   * Volume edited on the settings page, kept between 0 and 100 in steps of 10 and only passed to
   * MusicPlayer on confirm.
   */
  private int volume;

  /**
   * True while the skill popup lists the four key choices, so the next confirm stores the skill in
   * that slot instead of running an action.
   */
  boolean skillAssignPending;

  private GameMain game;

  /**
   * Only sets the initial field values. open has to be called to reset the navigation state and
   * load the tab images.
   */
  public GameMenu(GameMain game) {
    this.tabMap = 0;
    this.tabBag = 1;
    this.tabStatus = 2;
    this.tabSkill = 3;
    this.tabTask = 4;
    this.tabOptions = 5;
    this.activeTab = 0;
    this.tabCursor = 0;
    this.subMode = 0;
    this.mapNames = new String[] { "世界地图", "小地图" };
    this.animCounter = 0;
    // Same point that draw passes to drawTree when the skill page is not focused.
    this.cursorPos = new int[] { 100, 100 };
    this.cursorPrevPos = new int[2];
    this.needsRefresh = false;
    this.pendingSkill = null;
    this.chosenSkill = null;
    this.spareState = 0;
    this.subIndex = 0;
    this.taskNames = new String[] { "主线任务", "支线任务" };
    this.textLines = null;
    this.taskIds = null;
    this.settingsNames = new String[] { "返回游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单" };
    this.musicOn = false;
    this.volume = 0;
    this.skillAssignPending = false;
    this.game = game;
  }

  /**
   * Stores the current tree position as the easing target, then jumps cursorPos by the offset
   * between the selected and chosen skills. Later draws ease it back, which produces the scroll.
   * selectedIndex becomes the chosen skill, and pendingSkill is cleared until update reloads it
   * from selectedIndex.
   */
  private void moveCursor() {
    int[] offset = MagicTable.getTreeOffset(this.selectedIndex, this.chosenSkill.index);
    this.cursorPrevPos[0] = this.cursorPos[0];
    this.cursorPrevPos[1] = this.cursorPos[1];
    this.cursorPos[0] = this.cursorPos[0] + offset[0];
    this.cursorPos[1] = offset[1] + this.cursorPos[1];
    this.selectedIndex = this.chosenSkill.index;
    this.pendingSkill = null;
  }

  /**
   * Runs one skill-popup action for the skill at selectedIndex. The subState arithmetic is paired
   * with the increment handleKey does after calling this method.
   */
  private void handleMenuAction(String action) {
    MagicEntry entry = MagicTable.get(this.selectedIndex);
    // Replaces the popup with four key choices and marks assignment as pending. subState goes 1 to
    // 2 here, then 0 after the final -2, then back to 1 in handleKey, so the popup stays open
    // showing the new list.
    if (action.equals("快捷键")) {
      this.actionOptions = null;
      this.actionOptions = new String[4];
      this.actionOptions[0] = "1键";
      this.actionOptions[1] = "3键";
      this.actionOptions[2] = "7键";
      this.actionOptions[3] = "9键";
      this.subIndex = 0;
      this.skillAssignPending = true;
      this.subState++;
    } else if (action.equals("详细介绍")) {
      StringBuffer buffer = new StringBuffer("$");
      buffer.append(entry.name);
      buffer.append("/&$技能详情&$");
      buffer.append(entry.intro);
      buffer.append("/&*状态 :/&");
      // Player2.skills holds the learned CombatUnit at each skill index. A null slot means the
      // skill has not been learned.
      if (Player2.skills[entry.index] == null) {
        buffer.append("$未修炼 /&");
      } else {
        buffer.append("$等级  /");
        buffer.append(Player2.skills[entry.index].level);
        buffer.append("&");
      }
      // Requirements are listed only for unlearned skills above rank 0. Each required id is looked
      // up at the rank just below, and its name and limit are printed.
      if (entry.rank != 0 && Player2.skills[entry.index] == null) {
        buffer.append("$修炼要求:");
        for (int i = 0; i < entry.requiredIds.length; i++) {
          buffer.append("  /#");
          buffer.append(MagicTable.find(entry.rank - 1, entry.requiredIds[i]).name);
          buffer.append("/ Lv ");
          buffer.append(MagicTable.find(entry.rank - 1, entry.requiredIds[i]).limit);
        }
        buffer.append("&");
      }
      // Type -1 marks a passive skill. For costType 0 it shows an attribute label and a
      // level-scaled value, and for other cost types it shows a recovery figure equal to the
      // level.
      if (entry.type == -1) {
        buffer.append("$被动技能 :/");
        if (entry.costType == 0) {
          MagicTable.appendAttrLabel(entry.fuHurt[0], buffer);
          if (Player2.skills[entry.index] != null) {
            // Value grows linearly with level: (level - 1) * fuHurt[2] + fuHurt[1]. For example,
            // level 3 with fuHurt[1] = 5 and fuHurt[2] = 2 shows 9.
            buffer.append(((Player2.skills[entry.index]).level - 1) * entry.fuHurt[2] + entry.fuHurt[1]);
          } else {
            buffer.append(" ???? ");
          }
        } else {
          buffer.append("$恢复能力 :");
          if (Player2.skills[entry.index] != null) {
            buffer.append((Player2.skills[entry.index]).level);
          } else {
            buffer.append(" ???? ");
          }
        }
      } else {
        // Active skills show the cost kind from costType (0 is one label, anything else the other)
        // and the learned unit's attackBase as the cost amount.
        buffer.append("$主动技能   ");
        buffer.append("  消耗");
        if (entry.costType == 0) {
          buffer.append("血量 : /  ");
        } else {
          buffer.append("魔力 : /  ");
        }
        if (Player2.skills[entry.index] != null) {
          buffer.append((Player2.skills[entry.index]).attackBase);
        } else {
          buffer.append(" ???? ");
        }
        // Effect codes 0 to 2 add a status label. Any other code adds nothing.
        if (entry.effect == 0) {
          buffer.append("  眩晕效果  &");
        } else if (entry.effect == 1) {
          buffer.append("  中毒效果  &");
        } else if (entry.effect == 2) {
          buffer.append("  定身效果  &");
        }
        if (entry.type == 0 || entry.type == 1) {
          MagicTable.appendAttrLabel(entry.fuHurt[0], buffer);
          if (Player2.skills[entry.index] != null) {
            buffer.append(((Player2.skills[entry.index]).level - 1) * entry.fuHurt[2] + entry.fuHurt[1]);
          } else {
            buffer.append(" ???? ");
          }
          buffer.append("$持续时间 :/");
          if (Player2.skills[entry.index] != null) {
            // Duration is hpBase divided by 25 in integer division. For example, hpBase 110 prints
            // 4.
            buffer.append((Player2.skills[entry.index]).hpBase / 25);
          } else {
            buffer.append(" ???? ");
          }
          buffer.append("秒");
        } else if (entry.type == 3) {
          buffer.append("$恢复hp :/");
          if (Player2.skills[entry.index] != null) {
            buffer.append((Player2.skills[entry.index]).defenseBase);
          } else {
            buffer.append(" ???? ");
          }
        } else {
          buffer.append("$伤害 :/");
          if (Player2.skills[entry.index] != null) {
            buffer.append((Player2.skills[entry.index]).defenseBase);
          } else {
            buffer.append(" ???? ");
          }
        }
      }
      // Whatever the branch, control then reaches the subState -= 2 at the end, so the popup
      // closes once handleKey increments subState.
      this.game.showScroll(buffer.toString(), true);
    } else {
      StringBuffer buffer;
      if (action.equals("修炼")) {
        // Learning and upgrading each cost one point from freeSkillPoints. At zero, nothing changes.
        if ((this.game.hero).freeSkillPoints == 0) {
          this.game.showMessage("没有技能点");
        } else {
          // Learning creates the skill at level 1 and scales it with ActorUpdater.scaleForLevel
          // before any passive bonus is applied.
          Player2.skills[this.selectedIndex] = new CombatUnit(this.game, entry.aniId, entry.index, 1);
          ActorUpdater.scaleForLevel(Player2.skills[this.selectedIndex]);
          // A passive skill applies its bonus at once. costType 0 adds fuHurt[0]/fuHurt[1] through
          // projectiles.addToCounter and recalculates hero stats, and costType 1 raises
          // game.goldStep by hurt.
          if (entry.type == -1) {
            if (entry.costType == 0) {
              this.game.projectiles.addToCounter(entry.fuHurt[0], entry.fuHurt[1]);
              (this.game.hero).recalcStats();
            } else if (entry.costType == 1) {
              this.game.goldStep += entry.hurt;
            }
          }
          (this.game.hero).freeSkillPoints--;
          buffer = new StringBuffer("《");
          buffer.append(entry.name);
          buffer.append("》修炼成功");
          this.game.showMessage(buffer.toString());
        }
      } else if (action.equals("升级")) {
        // The upgrade path is only offered for learned skills, so the skill slot is non-null here.
        // The passive bonus is added again for each level gained.
        if ((this.game.hero).freeSkillPoints == 0) {
          this.game.showMessage("没有技能点");
        } else {
          buffer = new StringBuffer("《");
          buffer.append(entry.name);
          // At the level cap (game.maxSkillLevel), no point is spent and only the
          // message is shown.
          if ((Player2.skills[this.selectedIndex]).level < this.game.maxSkillLevel) {
            (Player2.skills[this.selectedIndex]).level++;
            ActorUpdater.scaleForLevel(Player2.skills[this.selectedIndex]);
            if (entry.type == -1) {
              if (entry.costType == 0) {
                this.game.projectiles.addToCounter(entry.fuHurt[0], entry.fuHurt[1]);
                (this.game.hero).recalcStats();
              } else if (entry.costType == 1) {
                this.game.goldStep += entry.hurt;
              }
            }
            (this.game.hero).freeSkillPoints--;
            buffer.append("》升级成功");
          } else {
            buffer.append("》已到顶级");
          }
          this.game.showMessage(buffer.toString());
        }
      }
    }
    // Paired with the ++ in handleKey. From subState 1 this gives -1, then 0, which returns to
    // tree browsing. The hotkey branch raised subState first, so it ends at 1 instead.
    this.subState -= 2;
  }

  // Moves pos half of the remaining distance towards target on each axis.
  private static void stepTowards(int[] pos, int[] target) {
    // dx and dy are how far pos lies past target. Subtracting half of that halves the gap on each
    // call, and integer division truncates towards zero.
    int dx = pos[0] - target[0];
    int dy = pos[1] - target[1];
    if (dx < 0) {
      pos[0] -= dx / 2;
      // A gap of 1 halves to 0, so the extra step closes it. Tracing pos 100 towards 110 gives
      // 105, 107, 108, 109 and then 110.
      if (dx == -1)
        pos[0]++;
    } else if (dx > 0) {
      pos[0] -= dx / 2;
      if (dx == 1)
        pos[0]--;
    }
    if (dy < 0) {
      pos[1] -= dy / 2;
      if (dy == -1)
        pos[1]++;
    } else if (dy > 0) {
      pos[1] -= dy / 2;
      if (dy == 1)
        pos[1]--;
    }
  }

  /**
   * Draws a tile map of the area around the player into the w by h box at x, y, with one filled
   * square per tile and a bevelled frame around it.
   */
  private void drawMiniMap(Graphics painter, int x, int y, int w, int h) {
    int scale;
    // The scale is the smaller whole number of pixels per tile that fits both directions. For
    // example, w 160, h 200 with a 40 by 30 map gives min(4, 6) = 4, so the view is 40 by 50
    // tiles.
    if (w / this.game.map.tilesX > h / this.game.map.tilesY) {
      scale = h / this.game.map.tilesY;
    } else {
      scale = w / this.game.map.tilesX;
    }
    int viewW = w / scale;
    int viewH = h / scale;
    int playerTileX = this.game.hero.originY / 16;
    // The player is marked one tile above the tile containing originX.
    int playerTileY = this.game.hero.originX / 16 - 1;
    // The view is centred on the player's tile first, then shifted so it does not run past either
    // edge of the map.
    int startX = playerTileX - viewW / 2;
    int startY = playerTileY - viewH / 2;
    if (startX < 0) {
      startX = 0;
    } else if (startX + viewW >= this.game.map.tilesX) {
      startX = this.game.map.tilesX - viewW;
    }
    if (startY < 0) {
      startY = 0;
    } else if (startY + viewH >= this.game.map.tilesY) {
      startY = this.game.map.tilesY - viewH;
    }
    // A map smaller than the view is shown whole from tile 0. In the example, 30 rows are fewer
    // than 50, so viewH becomes 30.
    if (this.game.map.tilesX < viewW) {
      startX = 0;
      viewW = this.game.map.tilesX;
    }
    if (this.game.map.tilesY < viewH) {
      viewH = this.game.map.tilesY;
      startY = 0;
    }
    // Centres the drawn tiles in the box. In the example, (200 - 30 * 4) / 2 = 40 pixels of margin
    // go above and below.
    int offsetX = x + (w - viewW * scale) / 2;
    int offsetY = y + (h - viewH * scale) / 2;
    for (int tx = startX; tx < startX + viewW; tx++) {
      for (int ty = startY; ty < startY + viewH; ty++) {
        if (tx == playerTileX && ty == playerTileY) {
          // The player's tile alternates between two colours every three frames so it blinks.
          if (GameMain.frameCounter / 3 % 2 == 0) {
            painter.setColor(13303664);
          } else {
            painter.setColor(13434880);
          }
        } else {
          int size = this.game.traps.size();
          int idx = 0;
          int found;
          // Linear scan of game.traps. A trap sits on the tile given by count / 16 and radius /
          // 16, and the first match colours the tile.
          while (true) {
            if (idx >= size) {
              found = 0;
              break;
            }
            Counters trap = (Counters)this.game.traps.elementAt(idx);
            if (tx == trap.count / 16 && ty == trap.radius / 16) {
              found = 1;
              break;
            }
            idx++;
          }
          if (found != 0) {
            painter.setColor(16777215);
          } else if (this.game.isTileBlocked(tx, ty) == 0) {
            painter.setColor(6591981);
          } else {
            painter.setColor(1513239);
          }
        }
        // Screen position is the tile's offset from the view start times scale, plus the centring
        // offset.
        painter.fillRect((tx - startX) * scale + offsetX, (ty - startY) * scale + offsetY, scale, scale);
      }
    }
    // The frame is drawn 5 pixels outside the tile area on each side.
    DrawUtil.drawBevelBox(painter, offsetX - 5, offsetY - 5, viewW * scale + 10, viewH * scale + 10, false, 2);
  }

  // World coordinates are scaled from a 240x320 reference onto the current screen size.
  private int[] drawBigMap(Graphics painter) {
    // Both images load on first use. update drops them again when the map page is left.
    this.bigMapImage = DrawUtil.loadImageIfNull(this.bigMapImage, "/bigmap.png");
    painter.drawImage(this.bigMapImage, 0, 0, 0);
    this.mapPointImage = DrawUtil.loadImageIfNull(this.mapPointImage, "/bigMapPoint.png");
    // Area coordinates use a 240 by 320 layout and are scaled to the screen. For example, tileX
    // 120 on a 176-pixel-wide screen gives 120 * 176000 / 240000 = 88. The 7-pixel shift centres
    // the 14 by 14 marker, and its cell depends on whether the area is shown.
    for (int i = 0; i < BigMapConfig.areas.length; i++) {
      int shown = (BigMapConfig.isAreaShown(i)) ? 1 : 0;
      DrawUtil.drawImageCell(painter, this.mapPointImage, (BigMapConfig.areas[i].tileX - 7) * GameMain.canvas.screenWidth * 1000 / 240000, (BigMapConfig.areas[i].tileY - 7) * GameMain.canvas.screenHeight * 1000 / 320000, 14, 14, shown);
    }
    // The hero sprite is drawn at the area the player is in now, while the name box at the top
    // right shows the selected area.
    int currentArea = BigMapConfig.findCurrentAreaIndex();
    int nameW = GameCanvas.font.stringWidth((BigMapConfig.areas[this.selectedIndex]).name);
    DrawUtil.drawBevelBox(painter, GameMain.canvas.screenWidth - nameW - 10, 0, nameW + 10, this.game.lineHeight + 6, true, 3);
    painter.setColor(0);
    painter.drawString((BigMapConfig.areas[this.selectedIndex]).name, GameMain.canvas.screenWidth - nameW - 5, 3, 0);
    (this.game.spriteBank.getSprite(this.game.hero.spriteId, this.game.hero.kind)).draw(painter, BigMapConfig.areas[currentArea].tileX * GameMain.canvas.screenWidth * 1000 / 240000, BigMapConfig.areas[currentArea].tileY * GameMain.canvas.screenHeight * 1000 / 320000, this.game.hero.frameIndex, this.game.hero.subFrame, false);
    // Returns the selected area's scaled position, which draw uses for the pointer.
    return new int[] { (BigMapConfig.areas[this.selectedIndex]).tileX * GameMain.canvas.screenWidth * 1000 / 240000, (BigMapConfig.areas[this.selectedIndex]).tileY * GameMain.canvas.screenHeight * 1000 / 320000 };
  }

  /**
   * Builds the side-task list from taskFlags entries equal to 1. Each task id is
   * GameState.count + index.
   */
  private void collectTasks() {
    // Runs when the side-task list is opened or returned to, so the list reflects the current
    // taskFlags.
    int index = 0;
    Vector<Object> idList = new Vector();
    for (int i = 0; i < (this.game.hero.taskFlags).length; i++) {
      if (this.game.hero.taskFlags[i] == 1)
        idList.addElement(String.valueOf(GameState.count + i));
    }
    int size = idList.size();
    // With no side tasks, the previous textLines and taskIds are left as they were.
    if (size != 0) {
      this.textLines = null;
      this.taskIds = new int[size];
      this.textLines = new String[size];
      for (; index < size; index++) {
        // Ids go through idList as strings and are parsed back, so taskIds[i] and textLines[i]
        // always describe the same task.
        this.taskIds[index] = Integer.parseInt(idList.elementAt(index).toString());
        this.textLines[index] = (GameState.npcs[this.taskIds[index]]).displayName;
      }
    } else {
      // Set to -1 so the ++ that follows in handleKey leaves the task page at its first step.
      this.subState = -1;
      this.game.showMessage("无支线任务");
    }
  }

  /**
   * Paints the full menu for the current state. It runs after handleKey and update, and reads the
   * fields they set. The bag page also writes gridCols and gridRows, which later key handling
   * depends on.
   */
  public final void draw(Graphics painter) {
    painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
    painter.setColor(12191766);
    painter.fillRect(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
    DrawUtil.drawBevelBox(painter, 0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight, false, 1);
    // -30 puts the pointer off screen. Each page or overlay that wants a pointer moves it into
    // view.
    int cursorX = -30;
    int cursorY = -30;
    // Three tab slots are visible. Slot i shows icon cell activeTab + i - tabCursor, so with
    // activeTab 3 and tabCursor 1 the slots show cells 2, 3 and 4, and the highlighted one is
    // drawn 3 pixels further left.
    for (int i = 0; i < 3; i++) {
      int tabOffset;
      if (i == this.tabCursor) {
        painter.setColor(8781833);
        tabOffset = -3;
      } else {
        painter.setColor(5639182);
        tabOffset = 0;
      }
      painter.fillRoundRect(tabOffset + 8, i * 35 + 35, 30, 31, 5, 5);
      DrawUtil.drawImageCell(painter, this.bagIcon, tabOffset + 11, i * 35 + 35 + 3, 13, 25, this.activeTab + i - this.tabCursor);
    }
    painter.setColor(8781833);
    // Main panel and the inner area every page draws into. innerX, innerY, innerW and innerH are
    // narrowed further by some pages.
    painter.fillRoundRect(28, 15, GameMain.canvas.screenWidth - 16 - 25, GameMain.canvas.screenHeight - 70 + 40 + 3, 15, 15);
    painter.setColor(5639182);
    int innerX = 38;
    int innerY = 25;
    int innerW = GameMain.canvas.screenWidth - 16 - 45;
    int innerH = GameMain.canvas.screenHeight - 70 + 23;
    painter.fillRect(innerX, innerY, innerW, innerH);
    DrawUtil.drawImageCorners(painter, this.packageIcon, innerW / 2 + innerX, innerH / 2 + innerY);
    int originX, originY;
    switch (this.activeTab) {
      case 0: {
        // The page content is drawn even while the tab strip has focus, but the button highlight
        // only appears once the page is entered.
        int highlight = (this.menuState == 0) ? this.selectedIndex : -1;
        DrawUtil.layoutButtons(this.mapNames, painter, highlight, innerX, innerY, innerW, innerH);
        originX = innerX;
        originY = innerY;
        break;
      }
      case 1: {
        // Bag page: a 3 by 2 equipment grid with stat labels beside it, the hero sprite, and the
        // scrolling inventory grid below.
        this.attributeImage = DrawUtil.loadImageIfNull(this.attributeImage, "/suxing.png");
        int rowY = 30;
        int extraX = 0;
        if (GameMain.canvas.screenWidth > 200)
          extraX = 15;
        // While shineLevel is not -1, every third frame lifts the equipped items (except slot 0)
        // by DrawUtil.randomUpTo(2) pixels to make them shimmer.
        int jitter = 0;
        if (this.game.hero.shineLevel != -1) {
          this.animCounter++;
          if (this.animCounter == 3) {
            jitter = 0 - DrawUtil.randomUpTo(2);
            this.animCounter = 0;
          }
        }
        cursorY = -30;
        cursorX = -30;
        // Equipment slot numbers run row * 2 + column, from 0 to 5, matching cursorIndex 0 to 5.
        for (int row = 0; row < 3; row++) {
          for (int column = 0; column < 2; column++) {
            DrawUtil.drawBevelBox(painter, innerX + 8 + (GameMain.lineHeight2 + 30) * column, rowY, GameMain.lineHeight2, GameMain.lineHeight2, true, -1);
            // Only slots 0 to 4 get a stat label, using label cells 5 to 9. Stat values are drawn
            // only on screens wider than 200 pixels, where extraX is 15.
            if (row * 2 + column + 5 <= 9) {
              DrawUtil.drawImageCell(painter, this.attributeImage, innerX + (GameMain.lineHeight2 + 38) + GameMain.lineHeight2 + extraX, (row * 2 + column) * 14 + 25 + 5, 25, 13, row * 2 + column + 5);
              if (extraX != 0)
                this.game.hero.drawStatValue(painter, row * 2 + column + 5, innerX + (GameMain.lineHeight2 + 38) + GameMain.lineHeight2 + extraX * 2 + 25, (row * 2 + column) * 14 + 25 + 10, 0);
              // The stat difference of the selected item is drawn only for items whose roleIndex
              // is below 6.
              if (this.selectedItem != null && (this.selectedItem).roleIndex < 6)
                this.game.hero.drawItemDiff(painter, row * 2 + column, this.selectedItem, innerX + (GameMain.lineHeight2 + 38) + GameMain.lineHeight2 + extraX * 3 + extraX / 2 + 25, (row * 2 + column) * 14 + 25 + 10, (extraX == 0));
            }
            // The pointer goes to the equipment slot under the cursor, but only once the page has
            // focus.
            if (this.cursorIndex == row * 2 + column && this.menuState != -1) {
              cursorX = innerX + 8 + (GameMain.lineHeight2 + 30) * column + 10;
              cursorY = rowY + 10;
            }
            if ((this.game.hero.equipment[row * 2 + column]) != null)
              ItemTable.drawItem(this.game.hero.equipment[row * 2 + column], painter, innerX + 8 + (GameMain.lineHeight2 + 30) * column + (GameMain.lineHeight2 - 16) / 2 + 1, ((row * 2 + column != 0) ? jitter : 0) + (rowY + (GameMain.lineHeight2 - 16) / 2) + 1, true);
          }
          rowY += GameMain.lineHeight2 + 4;
        }
        (this.game.spriteBank.getSprite(this.game.hero.spriteId, this.game.hero.kind)).draw(painter, GameMain.lineHeight2 + 46 + 15, (GameMain.lineHeight2 + rowY - 30) / 2 + innerY + 5, 1, this.game.hero.subFrame, false);
        // The inventory grid takes the space left below the equipment rows.
        innerW -= 10;
        innerH = innerH + 25 - rowY - 10;
        originY = rowY + 5;
        // Cells are lineHeight2 pixels with 4-pixel gaps. For example, innerW 170 with lineHeight2
        // 20 gives a pitch of 24 and 7 columns.
        this.gridCols = innerW / (GameMain.lineHeight2 + 4);
        this.gridRows = innerH / (GameMain.lineHeight2 + 4);
        // Centres the grid. With 7 columns the grid is 7 * 24 - 4 = 164 wide, so gridX is innerX +
        // 5 + 3.
        int gridX = innerX + 5 + (innerW - (this.gridCols * (GameMain.lineHeight2 + 4) - 4)) / 2;
        int gridY = originY + (innerH - (this.gridRows * (GameMain.lineHeight2 + 4) - 4)) / 2;
        painter.setColor(9854976);
        painter.fillRect(gridX - 8, gridY - 8, this.gridCols * (GameMain.lineHeight2 + 4) - 4 + 16, this.gridRows * (GameMain.lineHeight2 + 4) - 4 + 16);
        DrawUtil.drawBevelBox(painter, gridX - 8, gridY - 8, this.gridCols * (GameMain.lineHeight2 + 4) - 4 + 16, this.gridRows * (GameMain.lineHeight2 + 4) - 4 + 16, false, 2);
        int size = this.game.hero.inventory.size();
        for (int x = 0; x < this.gridRows; x++) {
          for (int y = 0; y < this.gridCols; y++) {
            DrawUtil.drawBevelBox(painter, gridX + (GameMain.lineHeight2 + 4) * y, gridY + (GameMain.lineHeight2 + 4) * x, GameMain.lineHeight2, GameMain.lineHeight2, true, -1);
            // x is the row and y the column here. The slot index adds the scrolled rows, and slot
            // + 6 is the matching cursorIndex.
            int slot = (this.gridScrollRow + x) * this.gridCols + y;
            if (this.cursorIndex - 6 == slot && this.menuState != -1) {
              cursorX = (GameMain.lineHeight2 + 4) * y + gridX + (GameMain.lineHeight2 - 16) / 2 + 10;
              cursorY = (GameMain.lineHeight2 + 4) * x + gridY + (GameMain.lineHeight2 - 16) / 2 + 10;
            }
            // Cells past the end of the inventory stay empty.
            if (slot < size && slot >= 0)
              ItemTable.drawItem((FrameInfo)this.game.hero.inventory.elementAt(slot), painter, (GameMain.lineHeight2 + 4) * y + gridX + (GameMain.lineHeight2 - 16) / 2 + 1, (GameMain.lineHeight2 + 4) * x + gridY + (GameMain.lineHeight2 - 16) / 2 + 1, true);
          }
        }
        originX = innerX + 5;
        break;
      }
      case 2: {
        // Status page: the hero with level digits, HP, MP and EXP bars, then a two-column grid of
        // ten stats with arrows for pending bonuses and free points. Row height grows to 22 on
        // screens taller than 290 pixels.
        int rowH = 16;
        if (GameMain.canvas.screenHeight > 290)
          rowH = 22;
        int[] seqSize = (this.game.spriteBank.getSprite(this.game.hero.spriteId, this.game.hero.kind)).getSequenceSize(9, 0);
        (this.game.spriteBank.getSprite(this.game.hero.spriteId, this.game.hero.kind)).draw(painter, innerX + innerW / 4 - 8, innerY + rowH * 3 / 2 + seqSize[1] / 2, 9, 0, false);
        painter.setColor(89, 123, 213);
        DrawUtil.drawImageCell(painter, GameMain.expImage, innerX + innerW / 4 - 20, innerY + rowH * 3 / 2 + seqSize[1] / 2 + 5, 24, 7, 3);
        DrawUtil.drawSpriteDigits(painter, innerX + innerW / 4, innerY + rowH * 3 / 2 + seqSize[1] / 2 + 5, "" + this.game.hero.level, 0, false);
        for (int x = 0; x < 3; x++) {
          int cur, max, barX = innerX + innerW / 2 - 5, barY = innerY + rowH * x + 5, barW = innerW / 2, barH;
          // Bar height is a third of what is left of half the panel, capped at 10 pixels.
          if ((innerH / 2 - 21 - 20) / 3 > 10) {
            barH = 10;
          } else {
            barH = (innerH / 2 - 21 - 20) / 3;
          }
          if (x == 0) {
            cur = this.game.hero.curHp;
            max = this.game.hero.maxHp;
          } else if (x == 1) {
            cur = this.game.hero.curMp;
            max = this.game.hero.maxMp;
          } else {
            cur = this.game.hero.exp;
            max = this.game.hero.nextLevelExp;
          }
          DrawUtil.drawImageCell(painter, GameMain.expImage, barX, barY, 24, 7, x);
          StringBuffer buffer = new StringBuffer(String.valueOf(cur));
          buffer.append("/");
          buffer.append(max);
          DrawUtil.drawSpriteDigits(painter, barX + barW - buffer.length() * 7, barY, buffer.toString(), x, false);
          painter.setColor(0, 0, 0);
          painter.drawRect(barX, barY + 8, barW, barH);
          painter.drawRect(barX + 1, barY + 9, barW - 2, barH - 2);
          if (x == 0) {
            painter.setColor(14680082);
          } else if (x == 1) {
            painter.setColor(865749);
          } else {
            painter.setColor(1947392);
          }
          barW -= 4;
          // The fill width is proportional to cur / max inside the inner border, plus 1. For
          // example, cur 30, max 120 and barW 80 (76 after the border) give 30 * 76 / 120 + 1 = 20
          // pixels.
          painter.fillRect(barX + 2, barY + 10, cur * barW / max + 1, barH - 4 + 1);
        }
        painter.setColor(15653010);
        painter.fillRect(innerX, innerY + rowH * 3 + 10, innerW, innerH - rowH * 3 - 10);
        DrawUtil.drawBevelBox(painter, innerX, innerY + rowH * 3 + 10, innerW, innerH - rowH * 3 - 10, false, 3);
        painter.setColor(16763648);
        painter.drawLine(innerX + innerW / 2, innerY + rowH * 3 + 3 + 10, innerX + innerW / 2, innerY + innerH - 3);
        painter.setColor(10253824);
        painter.drawLine(innerX + innerW / 2 - 1, innerY + rowH * 3 + 3 + 10, innerX + innerW / 2 - 1, innerY + innerH - 3);
        painter.drawLine(innerX + innerW / 2 + 1, innerY + rowH * 3 + 3 + 10, innerX + innerW / 2 + 1, innerY + innerH - 3);
        // The lower area is split into six rows with 1-pixel gaps, and five are used per column.
        int cellH = (innerH - rowH * 3 - 10) / 6;
        int shift;
        if (GameMain.canvas.screenWidth > 200) {
          shift = 10;
        } else {
          shift = 0;
        }
        for (int column = 0; column < 2; column++) {
          for (int row = 0; row < 5; row++) {
            // Stat k is drawn at column k / 5 and row k % 5. Its value is right-aligned at 7
            // pixels per character, using getStatValue as the width count.
            DrawUtil.drawImageCell(painter, this.attributeImage, column * innerW / 2 + (cellH - 13) / 2 + 42, (cellH - 13) / 2 + (innerY + rowH * 3 + 13 + (cellH + 1) * row), 25, 13, row + column * 5);
            this.game.hero.drawStatBonus(painter, column * 5 + row, 28, innerY + rowH * 3 + 16 + (cellH + 1) * row + (cellH - 13) / 2);
            int textY = innerY + rowH * 3 + 16 + (cellH + 1) * row + (cellH - 13) / 2;
            this.game.hero.drawStatValue(painter, row + column * 5, (column + 1) * innerW / 2 + innerX - (this.game.hero.getStatValue(column * 5 + row)) * 7 - 3 - shift, textY, 0);
            int edgeX = innerX + innerW / 2 - shift;
            // The first four rows of the left column get a left arrow when their temporary bonus
            // is non-zero and a right arrow while free attribute points remain. Both bob by one
            // pixel every three frames.
            if (column == 0 && row != 4) {
              painter.setColor(6962177);
              if ((row == 0 && this.game.hero.strBonus != 0) || (row == 1 && this.game.hero.vitBonus != 0) || (row == 2 && this.game.hero.agiBonus != 0) || (row == 3 && this.game.hero.spiBonus != 0))
                painter.fillTriangle(edgeX - 26 - GameMain.frameCounter / 3 % 2, textY, edgeX - 26 - GameMain.frameCounter / 3 % 2, textY + 7, edgeX - 32 - GameMain.frameCounter / 3 % 2, textY + 3);
              if (this.game.hero.freeAttrPoints != 0)
                painter.fillTriangle(edgeX + GameMain.frameCounter / 3 % 2, textY, edgeX + GameMain.frameCounter / 3 % 2, textY + 7, edgeX + GameMain.frameCounter / 3 % 2 + 6, textY + 3);
            }
            // On the status page, the pointer marks the left-column stat at selectedIndex, which
            // handleKey keeps between 0 and 3.
            if (this.menuState == 2) {
              cursorX = innerX + innerW / 2 - (this.game.hero.getStatValue(this.selectedIndex)) * 7 / 2 - 3;
              cursorY = innerY + rowH * 3 + 16 + this.selectedIndex * (cellH + 1) + (cellH - 13) / 2;
            }
          }
        }
        originX = innerX;
        originY = innerY;
        break;
      }
      case 3:
        // Skill page: the free skill points (stat 10) at the top, the skill tree in the middle and
        // the selected skill's name in a panel below.
        DrawUtil.drawOutlinedText(painter, "技能点：", innerX + innerW - GameCanvas.font.stringWidth("技能点：") - 20, innerY + this.game.lineHeight / 2, 65280, 0);
        this.game.hero.drawStatValue(painter, 10, innerX + innerW - (this.game.hero.getStatValue(10)) * 7 - 3, innerY + this.game.lineHeight / 2 + (this.game.lineHeight - 7) / 2, 0);
        originY = innerY + this.game.lineHeight * 2;
        innerH -= this.game.lineHeight * 5;
        // While focused, cursorPos moves one halving step per draw, so the tree scrolls smoothly
        // towards its target.
        if (this.menuState == 3) {
          // On entering the page, the target becomes the centre of the tree panel, and the flag
          // clears once cursorPos gets there.
          if (this.needsRefresh) {
            this.cursorPrevPos[0] = innerX + (innerW - 16) / 2;
            this.cursorPrevPos[1] = originY + (innerH - 16) / 2;
            stepTowards(this.cursorPos, this.cursorPrevPos);
            if (this.cursorPos[0] == this.cursorPrevPos[0] && this.cursorPos[1] == this.cursorPrevPos[1])
              this.needsRefresh = false;
          } else {
            stepTowards(this.cursorPos, this.cursorPrevPos);
          }
          // The pointer shows only while browsing the tree. It is hidden under any popup.
          if (this.subState == 0) {
            cursorX = this.cursorPos[0] + 15;
            cursorY = this.cursorPos[1] + 15;
          } else {
            cursorX = cursorY = -30;
          }
          MagicTable.drawTree(this.selectedIndex, painter, innerX, originY, innerW, innerH, this.cursorPos);
        } else {
          // Unfocused, the tree is drawn from the fixed default point, so the animated position
          // does not affect it.
          int[] defaultPos = { 100, 100 };
          MagicTable.drawTree(this.selectedIndex, painter, innerX, originY, innerW, innerH, defaultPos);
          cursorY = -30;
        }
        DrawUtil.drawBevelBox(painter, innerX, originY, innerW, innerH, false, 3);
        painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
        painter.setColor(15653010);
        // Bottom panel drawn at full clip, below the tree area and three text lines high.
        painter.fillRect(innerX, originY + innerH, innerW, this.game.lineHeight * 3);
        painter.drawImage(GameMain.talkImage, innerX + innerW - (GameMain.talkImage.getWidth()) - 4, originY + innerH + this.game.lineHeight * 3 - 4 - (GameMain.talkImage.getHeight()), 0);
        DrawUtil.drawImageRegion(painter, GameMain.talkImage, 0, 0, GameMain.talkImage.getWidth(), GameMain.talkImage.getHeight(), 2, innerX + 4, originY + innerH + this.game.lineHeight * 3 - 4 - (GameMain.talkImage.getHeight()), 0);
        DrawUtil.drawBevelBox(painter, innerX, originY + innerH, innerW, this.game.lineHeight * 3, false, 2);
        // Only the focused page names the skill under the cursor.
        if (this.menuState == 3) {
          DrawUtil.drawOutlinedText(painter, (MagicTable.get(this.selectedIndex)).name, innerX + (innerW - GameCanvas.font.stringWidth((MagicTable.get(this.selectedIndex)).name)) / 2, originY + innerH + this.game.lineHeight, 3350528, 14197504);
          originX = innerX;
          break;
        }
        originX = innerX;
        break;
      case 4:
        originX = innerX;
        originY = innerY;
        // Task page: step 0 shows the two task kinds, step 1 with the side kind lists the side
        // tasks, and any other step shows a task text.
        if (this.subState == 0) {
          int highlight = (this.menuState == 4) ? this.selectedIndex : -1;
          DrawUtil.layoutButtons(this.taskNames, painter, highlight, innerX, innerY, innerW, innerH);
        } else if (this.subState == 1 && this.subMode == 1) {
          painter.setColor(16777215);
          DrawUtil.drawScrollList(GameMain.canvas, painter, this.textLines, this.selectedIndex, innerX, innerY, innerW, innerH, true);
        } else {
          // The text is read once per needsRefresh from /option/taskintro/<id>.txt. The id is the
          // hero's curTask for the main task, or the listed side task at selectedIndex.
          // selectedIndex is read here before the scroll list below reuses it.
          if (this.needsRefresh) {
            this.textLines = null;
            StringBuffer buffer = new StringBuffer("/option/taskintro/");
            if (this.subMode == 0) {
              buffer.append((this.game.hero).curTask);
            } else {
              buffer.append(this.taskIds[this.selectedIndex]);
            }
            buffer.append(".txt");
            String fileText = GameMain.canvas.readText(buffer.toString());
            // The first character of the file is dropped before wrapping.
            String text = fileText.substring(1, fileText.length());
            this.textLines = DrawUtil.wrapText(text, innerW - 40);
            this.needsRefresh = false;
          }
          painter.setColor(16777215);
          // drawScrollList returns the scroll position, which is kept in selectedIndex while the
          // text is shown.
          this.selectedIndex = DrawUtil.drawScrollList(GameMain.canvas, painter, this.textLines, this.selectedIndex, innerX, innerY, innerW, innerH, false);
        }
        break;
      case 5:
        originX = innerX;
        originY = innerY;
        // Settings page: subIndex picks the opened entry, where 2 is help text, 1 is the three
        // save-slot labels and 3 is the music and volume controls. The confirmation for subIndex 4
        // is drawn later.
        if (this.subState == 0) {
          int highlight = (this.menuState == 5) ? this.selectedIndex : -1;
          DrawUtil.layoutButtons(this.settingsNames, painter, highlight, innerX, innerY, innerW, innerH);
        } else if (this.subState == 1) {
          // Help text is read and wrapped only when needsRefresh is set, then scrolled like the
          // task text.
          if (this.subIndex == 2) {
            if (this.needsRefresh) {
              this.textLines = null;
              String helpText = GameMain.canvas.readText("/help");
              this.textLines = DrawUtil.wrapText(helpText, innerW - 40);
              this.needsRefresh = false;
            }
            painter.setColor(16777215);
            this.selectedIndex = DrawUtil.drawScrollList(GameMain.canvas, painter, this.textLines, this.selectedIndex, innerX, innerY, innerW, innerH, false);
          } else if (this.subIndex == 1) {
            // Save slots show the three timeLabels from the canvas, reloaded after each save
            // through needsRefresh.
            if (this.needsRefresh) {
              this.textLines = null;
              this.textLines = new String[3];
              this.textLines[0] = GameMain.canvas.timeLabels[0];
              this.textLines[1] = GameMain.canvas.timeLabels[1];
              this.textLines[2] = GameMain.canvas.timeLabels[2];
              this.needsRefresh = false;
            }
            DrawUtil.layoutButtons(this.textLines, painter, this.selectedIndex, innerX, innerY, innerW, innerH);
          } else if (this.subIndex == 3) {
            // The darker box marks the current music choice on the left or right half, and a
            // second box highlights the volume row when selectedIndex is 1.
            painter.setColor(100, 100, 100);
            int musicX = innerX + (innerW / 2 - this.game.charSpacing * 5) / 2;
            int choiceOffsetX;
            if (this.musicOn) {
              choiceOffsetX = 0;
            } else {
              choiceOffsetX = innerW / 2;
            }
            painter.fillRect(musicX + choiceOffsetX, innerY + (innerH / 2 - this.game.lineHeight) / 2 - 2, this.game.charSpacing * 5, this.game.lineHeight + 4);
            if (this.selectedIndex == 1)
              painter.fillRect(innerX + (innerW / 2 - this.game.charSpacing * 4) / 2, innerY + innerH / 2 - this.game.lineHeight / 2 - 2, this.game.charSpacing * 4, this.game.lineHeight + 4);
            painter.setColor(255, 255, 255);
            painter.drawString("音乐开", innerX + (innerW / 2 - this.game.charSpacing * 3) / 2, innerY + (innerH / 2 - this.game.lineHeight) / 2, 0);
            painter.drawString("音乐关", innerX + (innerW / 2 - this.game.charSpacing * 3) / 2 + innerW / 2, innerY + (innerH / 2 - this.game.lineHeight) / 2, 0);
            painter.drawString("音量", innerX + (innerW / 2 - this.game.charSpacing * 2) / 2, innerY + innerH / 2 - this.game.lineHeight / 2, 0);
            // Ten bars that grow taller to the right, filled up to volume / 10. For example,
            // volume 40 fills the first 4.
            int filled = this.volume / 10;
            int barStep = innerW / 18;
            int barUnit = (innerH - 20) / 22;
            for (int bar = 0; bar < 10; bar++) {
              if (bar < filled) {
                painter.fillRect(innerX + barStep / 2 + barStep * bar * 2, innerY + innerH - 20 - barUnit * bar, barStep, barUnit * bar + 10);
              } else {
                painter.drawRect(innerX + barStep / 2 + barStep * bar * 2, innerY + innerH - 20 - barUnit * bar, barStep, barUnit * bar + 10);
              }
            }
          }
        }
        break;
      default:
        originX = innerX;
        originY = innerY;
        break;
    }
    // Draws overlays for the focused state, such as arrows, maps, popups and dialogs, and places
    // the pointer over them.
    switch (this.menuState) {
      case -1:
        // Arrows hint that more tabs lie above or below. The top one is hidden on the first slot
        // and the bottom one on the last.
        if (this.tabCursor != 0)
          DrawUtil.drawImageCell(painter, GameMain.arrowImage, 11, 18 + GameMain.frameCounter / 3 % 3 * 2, 13, 13, 0);
        if (this.tabCursor != 2)
          DrawUtil.drawImageCell(painter, GameMain.arrowImage, 11, 142 - GameMain.frameCounter / 3 % 3 * 2, 13, 13, 1);
        break;
      case 0:
        switch (this.subState) {
          case 0:
            break;
          case 1:
            if (this.subMode == 0) {
              // The world map covers the screen and moves the pointer to the selected area.
              int[] mapPos = drawBigMap(painter);
              cursorX = mapPos[0];
              cursorY = mapPos[1];
              break;
            }
            // The mini map fills the same inner area as the page.
            drawMiniMap(painter, originX, originY, innerW, innerH);
            break;
        }
        break;
      case 1:
        switch (this.subState) {
          case 1:
          case 3: {
            // Bag popup placed at the pointer. It flips left or up when it would leave the screen,
            // and the pointer then moves onto the selected row.
            int menuW = this.game.charSpacing * 4 + 10;
            int menuH = this.actionOptions.length * (this.game.lineHeight + 4) + 6;
            if (cursorX + menuW > GameMain.canvas.screenWidth)
              cursorX -= menuW;
            if (cursorY + menuH > GameMain.canvas.screenHeight)
              cursorY -= menuH;
            DrawUtil.drawBevelBox(painter, cursorX, cursorY, menuW, menuH, true, 3);
            painter.setColor(0);
            for (int i = 0; i < this.actionOptions.length; i++)
              painter.drawString(this.actionOptions[i], cursorX + 5, cursorY + 5 + (this.game.lineHeight + 4) * i, 0);
            cursorX += this.game.lineHeight * 3;
            cursorY += this.selectedIndex * (this.game.lineHeight + 4) + 10;
            GameMain.pointAni.draw(painter, cursorX, cursorY, 0, GameMain.frameCounter / 3 % 3, false);
            // The bag branches return early after drawing the pointer and status bar themselves,
            // so the common tail below is not reached.
            GameMain.drawStatusBar(painter, 0);
            return;
          }
          case 2:
            GameMain.pointAni.draw(painter, cursorX, cursorY, 0, GameMain.frameCounter / 3 % 3, false);
            GameMain.drawStatusBar(painter, 0);
            return;
        }
        GameMain.pointAni.draw(painter, cursorX, cursorY, 0, GameMain.frameCounter / 3 % 3, false);
        GameMain.drawStatusBar(painter, 0);
        return;
      case 2:
        if (this.subState == 1) {
          // Confirmation of the attribute changes. The dialog supplies the pointer position for
          // the chosen answer.
          int[] dialogPos = DrawUtil.buildYesNoDialog(this.game, "是否确定属性分配？", painter, this.selectedIndex);
          cursorX = dialogPos[0];
          cursorY = dialogPos[1];
          break;
        }
        break;
      case 3:
        if (this.subState == 1) {
          // Skill popup centred in the tree panel, with the pointer on row subIndex.
          int menuW = this.game.charSpacing * 4 + 10;
          int menuH = this.actionOptions.length * (this.game.lineHeight + 4) + 6;
          DrawUtil.drawBevelBox(painter, originX + (innerW - menuW) / 2, originY + (innerH - menuH) / 2, menuW, menuH, true, 3);
          painter.setColor(78, 143, 212);
          for (int i = 0; i < this.actionOptions.length; i++)
            painter.drawString(this.actionOptions[i], originX + (innerW - menuW) / 2 + 5, originY + (innerH - menuH) / 2 + 5 + (this.game.lineHeight + 4) * i, 0);
          cursorX = originX + (innerW - menuW) / 2 + menuW / 3 * 2;
          cursorY = originY + (innerH - menuH) / 2 + 10 + this.subIndex * (this.game.lineHeight + 4);
          break;
        }
        break;
      case 4:
        break;
      case 5:
        // Confirmation for returning to the main menu, shown only after that settings entry was
        // opened.
        if (this.subState == 1 && this.subIndex == 4) {
          int[] dialogPos = DrawUtil.buildYesNoDialog(this.game, "是否返回主菜单", painter, this.selectedIndex);
          cursorX = dialogPos[0];
          cursorY = dialogPos[1];
          break;
        }
        break;
    }
    // Pointer and status bar are drawn last so they sit above every page and overlay.
    GameMain.pointAni.draw(painter, cursorX, cursorY, 0, GameMain.frameCounter / 3 % 3, false);
    GameMain.drawStatusBar(painter, 0);
  }

  public final void closeMenu() {
    GameMain.popState();
  }

  /**
   * Handles the key codes gathered in GameCanvas.stickyKeys for the focused state. The same three
   * code groups step back, step forward or confirm on most lists, and 64 backs out one level. Keys
   * are cleared at the end.
   */
  public final void handleKey() {
    switch (this.menuState) {
      case -1:
        // On the tab strip, the first group moves to the previous tab and the second to the next,
        // both clamped to 0 to 5.
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 4:
          case 512:
            this.activeTab--;
            if (this.activeTab == -1)
              this.activeTab = 0;
            break;
          case 2:
          case 8:
          case 32768:
            this.activeTab++;
            if (this.activeTab >= 5)
              this.activeTab = 5;
            break;
          case 16:
          case 32:
          case 4096:
            // Entering a page copies activeTab into menuState, so page numbers and tab numbers are
            // the same.
            this.menuState = this.activeTab;
            this.selectedIndex = 0;
            break;
          case 64:
            closeMenu();
            break;
        }
        // Runs after every tab-strip key, so each page starts at its first step.
        this.subState = 0;
        if (this.menuState == 1) {
          // The bag opens with the cursor on the first inventory slot, showing that item's
          // description when the bag is not empty.
          this.cursorIndex = 6;
          if ((this.game.hero.inventory).size() != 0) {
            this.selectedItem = this.game.hero.getItem(0);
            this.game.showScroll(ItemTable.buildDescription(this.selectedItem), true);
          }
          break;
        }
        // Starts the centring animation of the skill tree on the next draw.
        if (this.menuState == 3)
          this.needsRefresh = true;
        break;
      case 0:
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 4:
          case 512:
            this.selectedIndex--;
            break;
          case 2:
          case 8:
          case 32768:
            this.selectedIndex++;
            break;
          case 16:
          case 32:
          case 4096:
            // The first confirm picks the map kind from the two buttons and restarts selection.
            // The world map starts on the area the player is in.
            if (this.subState == 0) {
              (this.game.hero).playFrame(1, 1, -1);
              this.subState++;
              this.subMode = this.selectedIndex;
              this.selectedIndex = 0;
              if (this.subMode == 0)
                this.selectedIndex = BigMapConfig.findCurrentAreaIndex();
              break;
            }
            // A second confirm only acts on the world map, where it may start travel to the
            // selected area.
            if (this.subMode != 0 || this.subState != 1)
              break;
            this.game.msgQueue.removeAllElements();
            // Travel needs a different area whose areaFlags entry has 1 at index 1. Index 0 of
            // that entry names the area whose fields go into the destination command.
            if (BigMapConfig.findCurrentAreaIndex() != this.selectedIndex && (BigMapConfig.areaFlags[this.selectedIndex][1]) == 1) {
              // While SmsSender.featureE is false, travel is replaced by SmsSender.activate(9) and
              // the menu stays open.
              if (!SmsSender.featureE) {
                SmsSender.activate(9);
                break;
              }
              (this.game.hero).stopRepeat();
              // Hands a six-element command path to the game through pendingPath and closes the
              // menu. The game then works through the path.
              Vector<Object> travelPath = new Vector(6);
              travelPath.addElement("0");
              travelPath.addElement("0");
              travelPath.addElement("0");
              travelPath.addElement("0");
              travelPath.addElement(new ActionCommand(1, 19));
              travelPath.addElement(new ActionCommand((BigMapConfig.areas[(BigMapConfig.areaFlags[this.selectedIndex])[0]]).priority, (BigMapConfig.areas[(BigMapConfig.areaFlags[this.selectedIndex])[0]]).rows, (BigMapConfig.areas[(BigMapConfig.areaFlags[this.selectedIndex])[0]]).frames, (BigMapConfig.areas[(BigMapConfig.areaFlags[this.selectedIndex])[0]]).x, 0));
              this.game.pendingPath = travelPath;
              closeMenu();
            }
            break;
          case 64:
            // Backing out of the map list returns to the tab strip, and backing out of a map view
            // returns to the list, clearing queued messages.
            if (this.subState == 0) {
              this.menuState = -1;
              this.selectedIndex = 0;
              break;
            }
            if (this.subState == 1) {
              this.game.msgQueue.removeAllElements();
              (this.game.hero).stopRepeat();
              this.subState--;
              this.selectedIndex = 0;
              this.subMode = 0;
            }
            break;
        }
        // On the world map, the area index wraps around both ends, and the area's label bubble is
        // shown after every key. The list of two map kinds also wraps.
        if (this.subMode == 0 && this.subState == 1) {
          if (this.selectedIndex < 0) {
            this.selectedIndex = BigMapConfig.areas.length - 1;
          } else if (this.selectedIndex > BigMapConfig.areas.length - 1) {
            this.selectedIndex = 0;
          }
          this.game.showBubble((BigMapConfig.areas[this.selectedIndex]).label, true);
        }
        if (this.subState == 0) {
          if (this.selectedIndex < 0) {
            this.selectedIndex = 1;
            break;
          }
          if (this.selectedIndex > 1)
            this.selectedIndex = 0;
        }
        break;
      case 1:
        // Bag navigation. At steps 0 (browsing) and 2 (picking a gem), keys move cursorIndex
        // across the equipment and inventory. At steps 1 and 3, they move within the popup.
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 512:
            if (this.subState == 0 || this.subState == 2) {
              // While picking a gem, the cursor cannot leave the inventory, so it stops at
              // cursorIndex 6.
              if (this.subState == 2 && this.cursorIndex < 7)
                break;
              // In the equipment slots and the first inventory row, up steps back by one, so it
              // leaves the first bag slot onto equipment slot 5. Lower rows move up a whole row.
              if (this.cursorIndex > 0 && this.cursorIndex < this.gridCols + 6) {
                this.cursorIndex--;
              } else if (this.cursorIndex >= this.gridCols + 6) {
                this.cursorIndex -= this.gridCols;
              }
              // Scrolls up when the cursor rises above the first visible row.
              if (this.cursorIndex < this.gridScrollRow * this.gridCols + 6)
                this.gridScrollRow--;
              break;
            }
            if (this.subState == 1) {
              this.selectedIndex--;
              if (this.selectedIndex < 0)
                this.selectedIndex = this.actionOptions.length - 1;
            } else if (this.subState == 3) {
              this.selectedIndex = 0;
            }
            break;
          case 2:
          case 32768:
            // From equipment the cursor steps forward one, so slot 5 moves into the bag. In the
            // bag it moves down a row unless already on the last row.
            if (this.subState == 0 || this.subState == 2) {
              int size = (this.game.hero.inventory).size();
              if (this.cursorIndex >= 0 && this.cursorIndex < 6) {
                this.cursorIndex++;
              } else if (this.cursorIndex < ((size % this.gridCols != 0) ? (size / this.gridCols * this.gridCols + 6) : (size - this.gridCols + 6))) {
                this.cursorIndex += this.gridCols;
              }
              // A row move past the end lands on the last item. For example, cursor 13 + 4 = 17
              // becomes 15 with 10 items. An empty bag leaves the cursor on equipment slot 5.
              if (this.cursorIndex >= size + 6)
                this.cursorIndex = size + 5;
              if (this.cursorIndex - 6 >= (this.gridScrollRow + this.gridRows) * this.gridCols)
                this.gridScrollRow++;
              break;
            }
            if (this.subState == 1) {
              this.selectedIndex++;
              if (this.selectedIndex == this.actionOptions.length)
                this.selectedIndex = 0;
            } else if (this.subState == 3) {
              this.selectedIndex = 1;
            }
            break;
          // Left steps back one slot, blocked at the first bag slot while picking a gem, and
          // scrolls up when needed.
          case 4:
          case 2048:
            if (this.subState == 0 || this.subState == 2) {
              if (this.subState == 2 && this.cursorIndex < 7)
                break;
              if (this.cursorIndex > 0)
                this.cursorIndex--;
              if (this.cursorIndex < this.gridScrollRow * this.gridCols + 6)
                this.gridScrollRow--;
              break;
            }
            if (this.subState == 1) {
              this.selectedIndex--;
              if (this.selectedIndex < 0)
                this.selectedIndex = this.actionOptions.length - 1;
            } else if (this.subState == 3) {
              this.selectedIndex = 0;
            }
            break;
          case 8:
          case 8192:
            // Right steps forward up to the last item, cursorIndex size + 5, and scrolls down when
            // the cursor passes the visible rows.
            if (this.subState == 0 || this.subState == 2) {
              if (this.cursorIndex < (this.game.hero.inventory).size() + 5)
                this.cursorIndex++;
              if (this.cursorIndex >= (this.gridScrollRow + this.gridRows) * this.gridCols + 6)
                this.gridScrollRow++;
              break;
            }
            if (this.subState == 1) {
              this.selectedIndex++;
              if (this.selectedIndex == this.actionOptions.length)
                this.selectedIndex = 0;
              break;
            }
            if (this.subState == 3)
              this.selectedIndex = 1;
            break;
          case 16:
          case 32:
          case 4096:
            // The first confirm builds the popup for the item under the cursor. An empty equipment
            // slot or an empty bag lowers subState so the ++ below leaves it at 0.
            if (this.subState == 0) {
              this.game.scrollLines = null;
              this.selectedItem = null;
              // Equipped items offer only the unequip action.
              if (this.cursorIndex < 6) {
                this.selectedItem = this.game.hero.equipment[this.cursorIndex];
                if (this.selectedItem != null) {
                  this.actionOptions = new String[1];
                  this.actionOptions[0] = "卸下";
                } else {
                  this.subState--;
                }
              } else if ((this.game.hero.inventory).size() == 0) {
                // Nothing to act on in an empty bag.
                this.subState--;
              } else {
                this.selectedItem = this.game.hero.getItem(this.cursorIndex - 6);
                // The item type category decides the options: category 0 items can be equipped and, if
                // they have sockets, socketed; category 1 items can be used or bound to a key;
                // everything else can only be sorted.
                if ((ItemTable.ITEM_TYPES[(this.selectedItem).roleIndex]).category == 0) {
                  if ((this.selectedItem).sockets == null) {
                    this.actionOptions = new String[2];
                    this.actionOptions[0] = "装备";
                    this.actionOptions[1] = "物品整理";
                  } else {
                    this.actionOptions = new String[3];
                    this.actionOptions[0] = "装备";
                    this.actionOptions[1] = "镶嵌";
                    this.actionOptions[2] = "物品整理";
                  }
                } else if ((ItemTable.ITEM_TYPES[(this.selectedItem).roleIndex]).category == 1) {
                  this.actionOptions = new String[3];
                  this.actionOptions[0] = "使用";
                  this.actionOptions[1] = "快捷键";
                  this.actionOptions[2] = "物品整理";
                } else {
                  this.actionOptions = new String[1];
                  this.actionOptions[0] = "物品整理";
                }
              }
              // Step 1 shows the popup, or stays at 0 for the cases above.
              this.subState++;
              break;
            }
            // Confirming in the popup runs the chosen label. The subState-- at the end returns to
            // browsing unless a branch raised subState first.
            if (this.subState == 1) {
              this.game.scrollLines = null;
              String action = this.actionOptions[this.selectedIndex];
              // Sorting reorders the inventory, so the cursor and scroll go back to the first
              // slot.
              if (action.equals("物品整理")) {
                this.game.hero.sortInventory();
                this.cursorIndex = 6;
                this.gridScrollRow = 0;
              } else if (action.equals("装备")) {
                this.game.hero.equipItem(this.selectedItem, this.cursorIndex);
                if (this.cursorIndex > 6)
                  this.cursorIndex--;
              } else if (action.equals("快捷键")) {
                // The bag hotkey popup offers two keys. subState 4, then 3 after the decrement
                // below, is the key-choice step.
                this.actionOptions = null;
                this.actionOptions = new String[2];
                this.actionOptions[0] = "*键";
                this.actionOptions[1] = "#键";
                this.subState = 4;
              } else if (action.equals("使用")) {
                // When the item's frameCount is 1, the cursor and scroll return to the first slot
                // before the item is used.
                if ((this.selectedItem).frameCount == 1) {
                  this.cursorIndex = 6;
                  this.gridScrollRow = 0;
                }
                this.game.hero.useItem(this.selectedItem);
              } else if (action.equals("卸下")) {
                this.game.hero.unequipItem(this.selectedItem);
              } else if (action.equals("镶嵌")) {
                // Socketing needs a free socket and at least 1000 gold. On success, subState + 2 -
                // 1 gives step 2, the gem-picking mode, with selectedItem still the item to
                // socket.
                if (Player2.hasFreeSocket(this.selectedItem)) {
                  if (GameMain.gold >= 1000) {
                    this.game.showMessage("确定镶嵌宝石");
                    this.subState += 2;
                  } else {
                    this.game.showMessage("需要1000金币");
                  }
                } else {
                  this.game.showMessage("镶嵌已满");
                }
              }
              // Closes the popup and resets its row.
              this.subState--;
              this.selectedIndex = 0;
              break;
            }
            // Gem-picking step. The item under the cursor is the gem, and the item being socketed
            // is selectedItem.
            if (this.subState == 2) {
              this.game.scrollLines = null;
              // Only category 2 items can go into a socket. Otherwise the state stays at 2 so another
              // item can be picked.
              if ((ItemTable.ITEM_TYPES[(this.game.hero.getItem(this.cursorIndex - 6)).roleIndex]).category == 2) {
                if (!this.game.hero.socketGem(this.selectedItem, this.game.hero.getItem(this.cursorIndex - 6))) {
                  this.game.showMessage("镶嵌失败");
                } else {
                  this.game.showMessage("镶嵌成功");
                }
                // Whether socketGem succeeds or fails, the gem is removed and 1000 gold is taken.
                // The bag cursor then resets to the first slot.
                this.game.applyReward(-1);
                this.game.hero.removeItem(this.game.hero.getItem(this.cursorIndex - 6));
                this.game.loseGold(1000);
                this.subState = 0;
                this.cursorIndex = 6;
                this.gridScrollRow = 0;
                this.selectedIndex = 0;
                break;
              }
              // The state stays at 2, so another item can be chosen or 64 cancels.
              this.game.queueMessage("该物品无法镶嵌");
              break;
            }
            // Stores the item's roleIndex and stateIndex in the quick slot at selectedIndex, which
            // is 0 or 1 as set by the arrow keys at step 3.
            if (this.subState == 3) {
              (this.game.hero.quickSlots[this.selectedIndex])[0] = (this.selectedItem).roleIndex;
              (this.game.hero.quickSlots[this.selectedIndex])[1] = (this.selectedItem).stateIndex;
              this.subState = 0;
              break;
            }
            break;
          case 64:
            // Back leaves the bag from browsing, and closes any popup or gem picking otherwise.
            if (this.subState == 0) {
              this.selectedItem = null;
              this.menuState = -1;
              this.game.scrollLines = null;
            } else {
              this.subState = 0;
            }
            this.selectedIndex = 0;
            break;
        }
        // While browsing, selectedItem follows the cursor over inventory and equipment, and its
        // description is shown again after each key.
        if (this.cursorIndex >= 6 && this.cursorIndex - 6 < (this.game.hero.inventory).size() && (this.game.hero.inventory).size() != 0 && this.menuState != -1 && this.subState == 0) {
          this.selectedItem = this.game.hero.getItem(this.cursorIndex - 6);
        } else if (this.cursorIndex < 6 && this.subState == 0) {
          if (this.game.hero.equipment[this.cursorIndex] == null) {
            this.selectedItem = null;
          } else {
            this.selectedItem = this.game.hero.equipment[this.cursorIndex];
          }
        }
        if (this.selectedItem != null && this.subState == 0 && this.menuState != -1)
          this.game.showScroll(ItemTable.buildDescription(this.selectedItem), true);
        // While picking a gem, the hovered item's description is shown instead.
        if (this.subState == 2 && this.cursorIndex >= 6)
          this.game.showScroll(ItemTable.buildDescription(this.game.hero.getItem(this.cursorIndex - 6)), true);
        // Equipment slots sit above the grid, so the grid scrolls back to the top.
        if (this.cursorIndex < 6)
          this.gridScrollRow = 0;
        break;
      case 2:
        // Status page. At step 0, up and down cycle selectedIndex through the four attributes from
        // 0 to 3. At step 1, the confirmation dialog, every direction toggles between answers 0
        // and 1.
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 512:
            if (this.subState == 1 && this.selectedIndex == 0) {
              this.selectedIndex = 1;
              break;
            }
            this.selectedIndex--;
            if (this.selectedIndex < 0)
              this.selectedIndex = 3;
            break;
          case 2:
          case 32768:
            if (this.subState == 1 && this.selectedIndex == 1) {
              this.selectedIndex = 0;
              break;
            }
            this.selectedIndex++;
            if (this.selectedIndex > 3)
              this.selectedIndex = 0;
            break;
          case 4:
          case 2048:
            if (this.subState == 1 && this.selectedIndex == 0) {
              this.selectedIndex = 1;
              break;
            }
            // Left and right remove or add a point for the selected attribute through addStat.
            if (this.subState == 0)
              this.game.hero.addStat(this.selectedIndex, -1);
            break;
          case 8:
          case 8192:
            if (this.subState == 1 && this.selectedIndex == 1) {
              this.selectedIndex = 0;
              break;
            }
            if (this.subState == 0)
              this.game.hero.addStat(this.selectedIndex, 1);
            break;
          case 16:
          case 32:
          case 4096:
            // Confirming the dialog with answer 1 calls syncEnergyMax, and with 0 calls
            // clearTempBonuses. Either way it returns to step 0.
            if (this.subState == 1) {
              if (this.selectedIndex == 1) {
                (this.game.hero).syncEnergyMax();
              } else {
                (this.game.hero).clearTempBonuses();
              }
              this.subState = 0;
            }
            // Reopens the dialog while temporary bonuses remain, so confirm at step 0 asks for
            // confirmation.
            if ((this.game.hero).hasTempBonus()) {
              this.subState++;
              this.selectedIndex = 0;
            }
            break;
          case 64:
            // Leaving with unconfirmed bonuses opens the dialog instead of returning to the tab
            // strip.
            if (this.subState == 0) {
              if ((this.game.hero).hasTempBonus()) {
                this.subState++;
              } else {
                this.menuState = -1;
              }
            }
            this.selectedIndex = 0;
            break;
        }
        break;
      case 3:
        // Skill page. While browsing, arrows move along the tree only after the scroll animation
        // has finished. In popups, they step subIndex, which update wraps.
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 512:
            if (this.subState == 0) {
              // Up moves to a prerequisite one rank lower: the only one when there is one,
              // otherwise the second listed. Nothing happens without prerequisites.
              if (this.cursorPrevPos[0] == this.cursorPos[0] && this.cursorPrevPos[1] == this.cursorPos[1]) {
                MagicEntry currentSkill = this.pendingSkill, entry;
                if (currentSkill.requiredIds != null) {
                  if (currentSkill.requiredIds.length == 1) {
                    entry = MagicTable.find(currentSkill.rank - 1, currentSkill.requiredIds[0]);
                  } else if (currentSkill.requiredIds.length > 1) {
                    entry = MagicTable.find(currentSkill.rank - 1, currentSkill.requiredIds[1]);
                  } else {
                    entry = null;
                  }
                } else {
                  entry = null;
                }
                this.chosenSkill = entry;
                if (this.chosenSkill != null)
                  moveCursor();
              }
              break;
            }
            if (this.subState == 1 || this.subState == 2)
              this.subIndex--;
            break;
          case 2:
          case 32768:
            if (this.subState == 0) {
              if (this.cursorPrevPos[0] == this.cursorPos[0] && this.cursorPrevPos[1] == this.cursorPos[1]) {
                // Down moves to the skill MagicTable.findNextRank returns for the current one.
                this.chosenSkill = MagicTable.findNextRank(this.pendingSkill);
                if (this.chosenSkill != null)
                  moveCursor();
              }
              break;
            }
            if (this.subState == 1 || this.subState == 2)
              this.subIndex++;
            break;
          case 4:
          case 2048:
            if (this.subState == 0) {
              if (this.cursorPrevPos[0] == this.cursorPos[0] && this.cursorPrevPos[1] == this.cursorPos[1]) {
                // Left and right move within the same rank by rankId - 1 and rankId + 1, stopping
                // where find returns null.
                this.chosenSkill = MagicTable.find(this.pendingSkill.rank, this.pendingSkill.rankId - 1);
                if (this.chosenSkill != null) {
                  MagicTable.getTreeOffset(this.selectedIndex, this.chosenSkill.index);
                  moveCursor();
                }
              }
              break;
            }
            if (this.subState == 1 || this.subState == 2)
              this.subIndex--;
            break;
          case 8:
          case 8192:
            if (this.subState == 0) {
              if (this.cursorPrevPos[0] == this.cursorPos[0] && this.cursorPrevPos[1] == this.cursorPos[1]) {
                this.chosenSkill = MagicTable.find(this.pendingSkill.rank, this.pendingSkill.rankId + 1);
                if (this.chosenSkill != null)
                  moveCursor();
              }
              break;
            }
            if (this.subState == 1 || this.subState == 2)
              this.subIndex++;
            break;
          case 16:
          case 32:
          case 4096:
            // Builds the popup for the selected skill. Without met prerequisites it offers only
            // details. Otherwise it offers learn, or upgrade plus hotkey for learned active
            // skills, with details always last.
            if (this.subState == 0) {
              this.actionOptions = null;
              this.subIndex = 0;
              if (!Player2.prereqsMet(this.selectedIndex)) {
                this.actionOptions = new String[1];
                this.actionOptions[0] = "详细介绍";
              } else {
                // The unlearned option list has two entries, learn and details.
                if ((Player2.skills[this.selectedIndex]) == null) {
                  this.actionOptions = new String[2];
                  this.actionOptions[0] = "修炼";
                } else {
                  // Learned passive skills (type -1) cannot be bound to a key, so they get only
                  // upgrade and details.
                  if ((MagicTable.get((Player2.skills[this.selectedIndex]).typeId)).type == -1) {
                    this.actionOptions = new String[2];
                    this.actionOptions[0] = "升级";
                  } else {
                    this.actionOptions = new String[3];
                    this.actionOptions[0] = "升级";
                    this.actionOptions[1] = "快捷键";
                  }
                }
                this.actionOptions[this.actionOptions.length - 1] = "详细介绍";
              }
            }
            // At step 1, confirm either runs the popup action or, while assignment is pending,
            // stores selectedIndex as the skill in skillIds at the chosen key row. It then ends at
            // 0 after the ++ below.
            if (this.subState == 1) {
              if (!this.skillAssignPending) {
                handleMenuAction(this.actionOptions[this.subIndex]);
              } else {
                (this.game.hero).skillIds[this.subIndex] = this.selectedIndex;
                this.subState = -1;
                this.skillAssignPending = false;
              }
            }
            // From browsing this opens the popup at step 1.
            this.subState++;
            break;
          case 64:
            if (this.subState == 0) {
              // Leaving moves cursorPos far off, so the next visit animates the tree in from there
              // towards the centre.
              this.cursorPos[0] = 250;
              this.cursorPos[1] = 250;
              this.menuState = -1;
              this.selectedIndex = 0;
              this.game.scrollLines = null;
              break;
            }
            // Closing a popup also cancels a pending key assignment.
            this.subState = 0;
            this.skillAssignPending = false;
            break;
        }
        break;
      case 4:
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 4:
          case 512:
            this.selectedIndex--;
            break;
          case 2:
          case 8:
          case 32768:
            this.selectedIndex++;
            break;
          case 16:
          case 32:
          case 4096:
            // Task page, first step. The main task needs a curTask other than -1, or a message is
            // shown and the page stays put. The side kind builds the list.
            if (this.subState == 0) {
              this.subMode = this.selectedIndex;
              this.selectedIndex = 0;
              if (this.subMode == 0) {
                if ((this.game.hero).curTask == -1) {
                  this.subState = -1;
                  this.game.showMessage("无主线任务");
                } else {
                  this.needsRefresh = true;
                }
              } else if (this.subMode == 1) {
                // collectTasks may set subState to -1 when there are no side tasks, so the ++
                // below keeps the page at step 0.
                collectTasks();
              }
              this.subState++;
              break;
            }
            if (this.subState == 1) {
              if (this.subMode == 1) {
                this.needsRefresh = true;
                this.subIndex = this.selectedIndex;
              }
              // Moving to the text step needs a non-empty taskIds. For the side list, the listed
              // position is saved in subIndex so backing out can restore it.
              if (this.taskIds != null && this.taskIds.length != 0)
                this.subState++;
            }
            break;
          case 64:
            if (this.subState == 0) {
              this.menuState = -1;
              this.selectedIndex = 0;
              break;
            }
            // Back steps down one level. Returning to the side list rebuilds it and restores the
            // saved position, and returning to the first step drops the loaded lines.
            this.subState--;
            if (this.subState == 1 && this.subMode == 1) {
              collectTasks();
              this.selectedIndex = this.subIndex;
              break;
            }
            if (this.subState == 0)
              this.textLines = null;
            break;
        }
        break;
      case 5:
        // Music and volume screen. Up and down pick row 0 (music) or row 1 (volume), which update
        // wraps.
        if (this.subState == 1 && this.subIndex == 3) {
          switch (GameCanvas.stickyKeys) {
            case 1:
            case 512:
              this.selectedIndex--;
              break;
            case 2:
            case 32768:
              this.selectedIndex++;
              break;
            case 4:
            case 2048:
              // On the music row, left and right both toggle musicOn.
              if (this.selectedIndex == 0) {
                if (this.musicOn) {
                  this.musicOn = false;
                  break;
                }
                this.musicOn = true;
                break;
              }
              // On the volume row, each press changes the volume by 10, clamped between 0 and 100.
              this.volume -= 10;
              if (this.volume < 0)
                this.volume = 0;
              break;
            case 8:
            case 8192:
              if (this.selectedIndex == 0) {
                if (this.musicOn) {
                  this.musicOn = false;
                  break;
                }
                this.musicOn = true;
                break;
              }
              this.volume += 10;
              if (this.volume > 100)
                this.volume = 100;
              break;
            case 16:
            case 32:
            case 4096:
              // Confirm applies the volume and plays the current track when music is on, or passes
              // track -1 otherwise. It then returns to the settings list.
              MusicPlayer.setVolume(this.volume);
              if (this.musicOn) {
                GameMain.music.play(MusicPlayer.currentTrack, -1);
              } else {
                GameMain.music.play((byte)-1, -1);
              }
              this.subState--;
              this.selectedIndex = 0;
              break;
            case 64:
              this.subState--;
              this.selectedIndex = 0;
              break;
          }
          break;
        }
        // Return-to-main-menu dialog. Every direction toggles between answers 0 and 1, and answer
        // 1 calls game.resetState while 0 returns to the list.
        if (this.subState == 1 && this.subIndex == 4) {
          switch (GameCanvas.stickyKeys) {
            case 1:
            case 4:
            case 512:
            case 2048:
              this.selectedIndex--;
              if (this.selectedIndex < 0)
                this.selectedIndex = 1;
              break;
            case 2:
            case 8:
            case 8192:
            case 32768:
              this.selectedIndex++;
              if (this.selectedIndex > 1)
                this.selectedIndex = 0;
              break;
            case 16:
            case 32:
            case 4096:
              if (this.selectedIndex != 1) {
                this.subState = 0;
                this.subIndex = 0;
                this.selectedIndex = 0;
                break;
              }
              this.game.resetState();
              break;
          }
          break;
        }
        switch (GameCanvas.stickyKeys) {
          case 1:
          case 4:
          case 512:
            this.selectedIndex--;
            break;
          case 2:
          case 8:
          case 32768:
            this.selectedIndex++;
            break;
          case 16:
          case 32:
          case 4096:
            // Opening an entry stores it in subIndex. Entry 0 closes the menu, entries 1 to 3 load
            // their content through needsRefresh on the next draw, and entry 4 shows the dialog.
            if (this.subState == 0) {
              this.subIndex = this.selectedIndex;
              this.selectedIndex = 0;
              switch (this.subIndex) {
                case 0:
                  closeMenu();
                  break;
                case 1:
                  this.needsRefresh = true;
                  break;
                case 2:
                  this.needsRefresh = true;
                  break;
                case 3:
                  this.needsRefresh = true;
                  break;
                case 4:
                  this.selectedIndex = 0;
                  break;
              }
            } else if (this.subIndex == 1 && this.subState == 1) {
              // A save needs SmsSender.activate(7) to return true. The slot number goes into
              // SmsSender.counter and then to saveGame, and the labels are reloaded. The -- and
              // the ++ below keep the slot list open.
              if (SmsSender.activate(7)) {
                SmsSender.counter = this.selectedIndex;
                GameSaveManager manager = new GameSaveManager(this.game, GameMain.canvas);
                manager.saveGame(SmsSender.counter);
              }
              this.needsRefresh = true;
              this.subState--;
            }
            // From the settings list this moves to step 1 of the chosen entry.
            this.subState++;
            break;
          case 64:
            // Back from the list returns to the tab strip, and back from an entry returns to the
            // list.
            if (this.subState == 0)
              this.menuState = -1;
            this.subState--;
            break;
        }
        break;
    }
    // Clears the keys just handled so the same codes are not processed again on the next call.
    GameMain.canvas.clearKeys();
  }

  /**
   * Per-frame upkeep after key handling. It keeps the tab highlight and list indices within range,
   * reloads the skill under the cursor, updates the hero on the map page and drops the big-map
   * images once that page is left.
   */
  public final void update() {
    tabUpdate: {
      switch (this.menuState) {
        case -1:
          // The highlight stays on the middle slot except at the first and last tabs, so the strip
          // scrolls around activeTab.
          if (this.activeTab == 0) {
            this.tabCursor = 0;
            break;
          }
          if (this.activeTab == 5) {
            this.tabCursor = 2;
            break;
          }
          this.tabCursor = 1;
          break;
        case 0:
          break;
        case 3:
          // While browsing the tree, pendingSkill is reloaded from selectedIndex, which moveCursor
          // has changed.
          if (this.subState == 0) {
            this.pendingSkill = null;
            this.pendingSkill = MagicTable.get(this.selectedIndex);
            break tabUpdate;
          }
          if (this.subState == 1) {
            // Popup rows wrap within actionOptions, so the list of four keys during assignment
            // wraps too.
            if (this.subIndex < 0) {
              this.subIndex = this.actionOptions.length - 1;
              break tabUpdate;
            }
            if (this.subIndex >= this.actionOptions.length)
              this.subIndex = 0;
            break tabUpdate;
          }
          if (this.subState == 2) {
            // At step 2, subIndex is set to 3 when it leaves 0 to 3 on either side.
            if (this.subIndex < 0) {
              this.subIndex = 3;
            } else if (this.subIndex >= 4) {
              this.subIndex = 3;
            }
          }
          break tabUpdate;
        case 4:
          // Task kinds wrap between 0 and 1, and the side-task list wraps over taskIds.
          if (this.subState == 0) {
            if (this.selectedIndex < 0) {
              this.selectedIndex = 1;
              break tabUpdate;
            }
            if (this.selectedIndex > 1)
              this.selectedIndex = 0;
            break tabUpdate;
          }
          if (this.subState == 1 && this.subMode == 1 && this.taskIds != null) {
            if (this.selectedIndex < 0) {
              this.selectedIndex = this.taskIds.length - 1;
            } else if (this.selectedIndex > this.taskIds.length - 1) {
              this.selectedIndex = 0;
            }
          }
          break tabUpdate;
        case 5:
          // The settings list wraps over its five entries.
          if (this.subState == 0) {
            if (this.selectedIndex < 0) {
              this.selectedIndex = this.settingsNames.length - 1;
            } else if (this.selectedIndex > this.settingsNames.length - 1) {
              this.selectedIndex = 0;
            }
          }
          // The music screen has two rows, 0 and 1, wrapping at both ends.
          if (this.subState == 1 && this.subIndex == 3) {
            if (this.selectedIndex < 0) {
              this.selectedIndex = 1;
              break tabUpdate;
            }
            if (this.selectedIndex > 1)
              this.selectedIndex = 0;
            break tabUpdate;
          }
          // Save-slot selection wraps over the three slots.
          if (this.subIndex == 1 && this.subState == 1)
            if (this.selectedIndex < 0) {
              this.selectedIndex = 2;
            } else if (this.selectedIndex > 2) {
              this.selectedIndex = 0;
            }
          break tabUpdate;
        default:
          break tabUpdate;
      }
      // Only the tab strip and the map tab reach here; the other cases leave through tabUpdate.
      if (this.subMode == 0 && this.subState == 1)
        this.game.hero.update();
    }
    // Releases the big-map images whenever the map page is not focused. drawBigMap reloads them on
    // demand.
    if (this.bigMapImage != null && this.menuState != 0) {
      this.bigMapImage = null;
      this.mapPointImage = null;
    }
  }

  /**
   * Resets navigation to the first tab with the tab strip focused, each time the menu opens.
   */
  public final void open() {
    this.subIndex = this.selectedIndex = this.activeTab = this.tabCursor = 0;
    this.menuState = -1;
    this.subState = 0;
    // Settings start from the current paused flag and MusicPlayer volume, so cancelling the music
    // screen leaves them unchanged.
    this.musicOn = GameMain.paused;
    this.volume = MusicPlayer.volume;
    this.bagIcon = DrawUtil.loadImageIfNull(this.bagIcon, "/packagefont.png");
    this.packageIcon = DrawUtil.loadImageIfNull(this.packageIcon, "/diwen.png");
  }
}
