/*
 * Runs a shop screen in two modes chosen by shopId: with -1 it shows the hero's inventory as a
 * paged grid where an item can be repaired or sold, or all equipment repaired; otherwise it lists
 * the shop's categories, the available goods of the chosen category and a buy confirmation. Both
 * modes are a small state machine: state 0 is the list, 1 the action popup or goods list, 2 a
 * yes/no prompt, and -1 closes the screen through GameMain.popState. handleKey reads
 * GameCanvas.stickyKeys, moves cursor and changes state through setState. render draws the current
 * state and also computes columns, visibleRows and actionLabels, which handleKey later reads.
 * Prices and repair costs come from ItemTable entries and each item's frameCount against its
 * useCount, with gold kept in the static GameMain.gold.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipmentShopMenu
{
  private GameMain g;
  /**
   * Index into ItemTable.shopItemIds, or -1 for the inventory repair-and-sell mode; every branch
   * in handleKey and render splits on this value.
   */
  private int shopId;
  /**
   * 0 = list, 1 = action popup (inventory) or goods list (shop), 2 = yes/no prompt; setState
   * treats -1 as leaving the screen.
   */
  private int state;
  /**
   * Its meaning depends on state: a grid or category index in state 0, a label or entry index in
   * state 1, and the yes/no choice in state 2, where 1 means yes.
   */
  private int cursor;
  /**
   * Category position within shopItemIds[shopId]; handleKey copies it from cursor while in shop
   * state 0.
   */
  private int itemIndex;
  /**
   * Inventory index of the highlighted item, or entry index inside the current shop category;
   * handleKey also compares the old value with cursor to tell which way the goods list moved.
   */
  private int selectedIndex;
  /**
   * Position of the selected goods entry counted among available entries only; render uses it to
   * decide how many available rows to skip.
   */
  private int scrollIndex;
  /**
   * Number of available entries in the current category, counted by setState on entering shop
   * state 1 and used when the goods cursor wraps to the end.
   */
  private int availableCount;
  /**
   * visibleRows and columns are only assigned in render's inventory branch, so a frame must be
   * drawn before the grid keys use them.
   */
  private int visibleRows;
  /**
   * Rebuilt by render every frame in inventory state 1 and cleared by setState; handleKey indexes
   * it with cursor.
   */
  private String[] actionLabels;
  private int columns;
  private Image weaponIcon = null;
  private static final int NO_ITEM = -1;
  /**
   * First grid row shown; items from pageOffset * columns onward are on screen.
   */
  private int pageOffset = 0;
  /**
   * Prompt shown in inventory state 2; when it is null, render draws no dialog there.
   */
  private String confirmText = null;
  /**
   * Label chosen from the popup, compared again when the yes/no prompt is confirmed.
   */
  private String selectedAction = null;
  /**
   * Vertical offset of the scrolling goods description; every shop key resets it to 0 so the text
   * restarts from the top.
   */
  int scrollPixel = 0;
  private static final int DEFAULT_INDEX = 0;
  private static final int STATE_ACTIONS = 1;
  private static final int STATE_CONFIRM = 2;

  public EquipmentShopMenu(GameMain gameMain, int shopIndex)
  {
    this.g = gameMain;
    this.shopId = shopIndex;
    this.state = 0;
    // A shop with a single category skips the category list and opens directly on its goods, with
    // cursor and selectedIndex at 0.
    if ((this.shopId != -1) && (ItemTable.shopItemIds[this.shopId].length == 1))
    {
      this.state = 1;
    }
    this.cursor = 0;
    this.itemIndex = 0;
    this.selectedIndex = 0;
    this.weaponIcon = DrawUtil.loadImageIfNull(this.weaponIcon, "/itempng/weaponicon.png");
  }

  /**
   * Category 0 items sell for a tenth of their price only at full durability, because frameCount /
   * useCount is integer division and is 0 below useCount. With price 125 and useCount 100,
   * frameCount 100 gives 1 * 125 / 10 = 12 and frameCount 99 gives 0. Other categories always use
   * factor 1.
   */
  private int getSellPrice(int inventoryIndex)
  {
    FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(inventoryIndex);
    UnitStats unitstats = ItemTable.getItem(frameinfo);
    int durabilityFactor = 1;
    if ((ItemTable.ITEM_TYPES[frameinfo.roleIndex].category == 0))
    {
      durabilityFactor = frameinfo.frameCount / unitstats.useCount;
    }
    return durabilityFactor * unitstats.price / 10;
  }

  /**
   * Turns a popup label into either a confirmText for state 2 or an immediate message. The message
   * cases step the state down to 0, so that the state + 1 handleKey applies afterwards lands back
   * on the popup instead of the prompt.
   */
  private void prepareAction(String label)
  {
    this.selectedAction = label;
    this.confirmText = null;
    if (label.equals("已修理"))
    {
      this.g.showMessage("装备无需修理");
      setState(this.state - 1, false);
    }
    else if (label.equals("可修理"))
    {
      FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(this.selectedIndex);
      UnitStats unitstats = ItemTable.getItem(frameinfo);
      // The prompt shows current and full durability and the cost from getRepairCost, which is the
      // whole price unless the item is already at full durability.
      this.confirmText = (unitstats.name + " 耐久" + frameinfo.frameCount + "-" + unitstats.useCount + " 需" + getRepairCost(this.selectedIndex) + "金是否修理？");
    }
    else if (label.equals("卖出"))
    {
      FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(this.selectedIndex);
      UnitStats unitstats = ItemTable.getItem(frameinfo);
      // Category 3 items are refused before any prompt is built, so the sell confirmation branch
      // never sees them through this path.
      if (ItemTable.ITEM_TYPES[frameinfo.roleIndex].category == 3)
      {
        this.g.showMessage("任务物品不能卖出");
        setState(this.state - 1, false);
      }
      else
      {
        this.confirmText = (unitstats.name + getSellPrice(this.selectedIndex) + "确定？");
      }
    }
    else if (label.equals("全部修理"))
    {
      int itemCount = this.g.hero.inventory.size();
      int totalCost = 0;
      for (int k = 0; k < itemCount; k++)
      {
        if (((FrameInfo)this.g.hero.inventory.elementAt(k)).roleIndex < 6)
        {
          totalCost += getRepairCost(k);
        }
      }
      this.confirmText = ("装备全部修复需" + totalCost + "金");
    }
  }

  /**
   * In shop mode (shopMode true), cursor is reset to 0 and availableCount is recounted. In
   * inventory mode, actionLabels is dropped so render rebuilds it, and cursor is placed per state:
   * 0 on the popup, the selected item on the grid, and 1 (yes) on the prompt. Reaching -1 in
   * either mode releases the images and pops the screen.
   */
  private void setState(int newState, boolean shopMode)
  {
    this.state = newState;
    if (shopMode)
    {
      this.availableCount = 0;
      this.cursor = 0;
      // Going back to the category list forgets the goods selection, so the next category opens at
      // its first entry.
      if (this.state == 0)
      {
        this.selectedIndex = 0;
        this.scrollIndex = 0;
      }
      if (this.state == 1)
      {
        // Returning from the buy prompt keeps the previous goods entry highlighted, because
        // selectedIndex and scrollIndex are left untouched.
        this.cursor = this.selectedIndex;
        // Counts available entries in the current category. With flags true, false, true,
        // availableCount is 2.
        for (int i = 0; i < ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries.length; i++)
        {
          if (ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[i].available)
          {
            this.availableCount += 1;
          }
        }
      }
    }
    else
    {
      this.actionLabels = null;
      if (this.state == 1)
      {
        this.confirmText = null;
        this.cursor = 0;
      }
      else if (this.state == 0)
      {
        this.cursor = this.selectedIndex;
      }
      else if (this.state == 2)
      {
        this.cursor = 1;
      }
    }
    if (this.state == -1)
    {
      this.weaponIcon = null;
      // Only the inventory mode also clears ItemTable's image cache; both modes drop weaponIcon
      // and the shared background image.
      if (!shopMode) {
        ItemTable.clearImageCache();
      }
      this.g.uiBgImage = null;
      GameMain.popState();
    }
  }

  /**
   * Used both for the single-item prompt and for each entry summed in the repair-all total.
   */
  private int getRepairCost(int inventoryIndex)
  {
    FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(inventoryIndex);
    UnitStats unitstats = ItemTable.getItem(frameinfo);
    int fullCost = unitstats.price;
    // frameCount / useCount is integer division, so it is 1 only at full durability and 0 otherwise:
    // with price 120 and useCount 100, frameCount 30 costs 120 - 0 = 120, and frameCount 100 costs
    // 0.
    int durabilityCredit = frameinfo.frameCount / unitstats.useCount * unitstats.price;
    return fullCost - durabilityCredit;
  }

  public final void handleKey()
  {
    // inventory grid: repair and sell
    if (this.shopId == -1)
    {
      switch (GameCanvas.stickyKeys)
      {
      case 1:
      case 512:
        if (this.state == 0)
        {
          // Moves up one row unless the cursor is already in the first row, and scrolls the page
          // back once the cursor passes above the first visible row.
          if (this.cursor >= this.columns)
          {
            this.cursor -= this.columns;
          }
          if (this.cursor < this.pageOffset * this.columns)
          {
            this.pageOffset -= 1;
          }
          this.selectedIndex = this.cursor;
        }
        else if (this.state == 1)
        {
          this.cursor -= 1;
          if (this.cursor < 0)
          {
            this.cursor = (this.actionLabels.length - 1);
          }
        }
        else
        {
          // On the yes/no prompt, codes 1 and 8 select 0 (no), and codes 2 and 4 select 1 (yes).
          this.cursor = 0;
        }
        break;
      case 8:
      case 8192:
        if (this.state == 0)
        {
          // Moves right but stops on the last item. With 7 columns and 9 visible rows, reaching
          // index 63 raises pageOffset to 1.
          if (this.cursor < this.g.hero.inventory.size() - 1)
          {
            this.cursor += 1;
          }
          if (this.cursor >= (this.pageOffset + this.visibleRows) * this.columns)
          {
            this.pageOffset += 1;
          }
          this.selectedIndex = this.cursor;
        }
        else if (this.state == 1)
        {
          // The popup list wraps: moving past the last label returns to 0, and moving before 0
          // goes to the last label.
          this.cursor += 1;
          if (this.cursor > this.actionLabels.length - 1)
          {
            this.cursor = 0;
          }
        }
        else
        {
          this.cursor = 0;
        }
        break;
      case 2:
      case 32768:
        if (this.state == 0)
        {
          // lastRowStart is the first index of the last row: 10 items in 4 columns gives 8, and 8
          // items gives 4. Moving down only from above that row, then clamping to the last item.
          int itemCount = this.g.hero.inventory.size();
          int lastRowStart;
          if (itemCount % this.columns != 0) {
            lastRowStart = itemCount / this.columns * this.columns;
          } else {
            lastRowStart = itemCount - this.columns;
          }
          if (this.cursor < lastRowStart)
          {
            this.cursor += this.columns;
          }
          // With an empty inventory lastRowStart is negative and the cursor stays at 0, since the
          // clamp runs only when itemCount is not 0.
          if (this.cursor >= itemCount)
          {
            if (itemCount != 0) {
              this.cursor = (itemCount - 1);
            }
          }
          if (this.cursor >= (this.pageOffset + this.visibleRows) * this.columns)
          {
            this.pageOffset += 1;
          }
          this.selectedIndex = this.cursor;
        }
        else if (this.state == 1)
        {
          this.cursor += 1;
          if (this.cursor > this.actionLabels.length - 1)
          {
            this.cursor = 0;
          }
        }
        else
        {
          this.cursor = 1;
        }
        break;
      case 4:
      case 2048:
        if (this.state == 0)
        {
          if (this.cursor > 0)
          {
            this.cursor -= 1;
          }
          if (this.cursor < this.pageOffset * this.columns)
          {
            this.pageOffset -= 1;
          }
          this.selectedIndex = this.cursor;
        }
        else if (this.state == 1)
        {
          this.cursor -= 1;
          if (this.cursor < 0)
          {
            this.cursor = (this.actionLabels.length - 1);
          }
        }
        else
        {
          this.cursor = 1;
        }
        break;
      case 16:
      case 32:
      case 4096:
        // In the confirm state, cursor 1 performs the chosen action and then falls through to a
        // second step down. Yes therefore returns two levels to the grid, while no returns one
        // level to the popup.
        if (this.state == 2)
        {
          if (this.cursor == 1)
          {
            String action = this.selectedAction;
            if (action.equals("可修理"))
            {
              FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(this.selectedIndex);
              UnitStats unitstats = ItemTable.getItem(frameinfo);
              // Exactly matching gold is enough; full repair sets frameCount back to useCount,
              // which also makes the item's sale price its full tenth again.
              if (getRepairCost(this.selectedIndex) <= GameMain.gold)
              {
                GameMain.gold -= getRepairCost(this.selectedIndex);
                frameinfo.frameCount = unitstats.useCount;
                this.g.queueMessage(unitstats.name + "修复成功");
              }
              else
              {
                this.g.queueMessage("余额不足");
              }
            }
            else if (action.equals("卖出"))
            {
              // The price is read twice before removeItem runs, so both the credited amount and
              // the message use the item as it still is.
              GameMain.gold += getSellPrice(this.selectedIndex);
              this.g.queueMessage("获得" + getSellPrice(this.selectedIndex) + "金");
              FrameInfo frameinfo = this.g.hero.getItem(this.selectedIndex);
              // For category 0 items the selection steps back one slot whenever it is above 0. For
              // other categories it steps back only when frameCount is 1, so a larger frameCount
              // keeps the same index.
              if (ItemTable.ITEM_TYPES[frameinfo.roleIndex].category != 0)
              {
                if ((this.selectedIndex > 0) && (frameinfo.frameCount == 1)) {
                  this.selectedIndex -= 1;
                }
              }
              else if (this.selectedIndex > 0)
              {
                this.selectedIndex -= 1;
              }
              this.g.hero.removeItem(frameinfo);
            }
            else if (action.equals("全部修理"))
            {
              int itemCount = this.g.hero.inventory.size();
              int totalCost = 0;
              for (int i = 0; i < itemCount; i++)
              {
                if (((FrameInfo)this.g.hero.inventory.elementAt(i)).roleIndex < 6)
                {
                  totalCost += getRepairCost(i);
                }
              }
              // Nothing is repaired unless the whole total is affordable; the second loop then
              // restores every counted entry to its useCount.
              if (totalCost <= GameMain.gold)
              {
                for (int i = 0; i < itemCount; i++)
                {
                  if (((FrameInfo)this.g.hero.inventory.elementAt(i)).roleIndex < 6)
                  {
                    FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(i);
                    frameinfo.frameCount = ItemTable.getItem(frameinfo).useCount;
                  }
                }
                GameMain.gold -= totalCost;
                this.g.queueMessage("全部装备修复成功");
              }
              else
              {
                this.g.queueMessage("余额不足");
              }
            }
            setState(this.state - 1, false);
          }
          setState(this.state - 1, false);
        }
        else
        {
          // From the popup, prepareAction may already have lowered the state, so the + 1 below
          // either opens the prompt or returns to the popup. On the grid, an empty inventory makes
          // select leave the screen through state -1.
          if (this.state == 1)
          {
            prepareAction(this.actionLabels[this.cursor]);
          }
          if (this.g.hero.inventory.size() == 0)
          {
            setState(this.state - 1, false);
          }
          else
          {
            setState(this.state + 1, false);
          }
        }
        break;
      case 64:
        // Back goes up one level; from the grid it reaches -1 and closes the screen.
        setState(this.state - 1, false);
      }
    }
    else
    {
      // shop: choose a category, then buy goods
      this.scrollPixel = 0;
      switch (GameCanvas.stickyKeys)
      {
      case 2:
      case 8:
      case 8192:
      case 32768:
        // In the shop every direction key only nudges cursor by one; the switch on state below
        // wraps it and skips unavailable goods.
        this.cursor += 1;
        break;
      case 1:
      case 4:
      case 512:
      case 2048:
        this.cursor -= 1;
        break;
      case 16:
      case 32:
      case 4096:
        if (this.state == 2)
        {
          // cursor 1 is yes; setState puts the shop prompt on cursor 0, so no is the default here.
          if (this.cursor == 1)
          {
            StringBuffer message = new StringBuffer("购买 #");
            message.append(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.selectedIndex].name);
            // The purchase succeeds when the price is at most the current gold; the new item is
            // made by ItemTable.createRef from the catalogue entry.
            if (ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.selectedIndex].price <= GameMain.gold)
            {
              GameMain.gold -= ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.selectedIndex].price;
              this.g.hero.addItem(ItemTable.createRef(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.selectedIndex]));
              this.g.showMessage(message.append("/ 成功").toString());
            }
            else
            {
              this.g.showBubble(message.append("/ 失败").toString(), true);
            }
          }
          setState(this.state - 1, true);
        }
        else
        {
          setState(this.state + 1, true);
        }
        break;
      case 64:
        setState(this.state - 1, true);
      }
      switch (this.state)
      {
      case 0:
        // Category selection wraps at both ends and mirrors the cursor into itemIndex.
        if (this.cursor >= ItemTable.shopItemIds[this.shopId].length)
        {
          this.cursor = 0;
        }
        else if (this.cursor < 0)
        {
          this.cursor = (ItemTable.shopItemIds[this.shopId].length - 1);
        }
        this.itemIndex = this.cursor;
        break;
      case 1:
        // A cursor below the old selectedIndex means the list moved up; otherwise it moved down.
        // Select and back are excluded from the down branch, because on entering or returning to
        // state 1 cursor equals selectedIndex and scrollIndex must not advance.
        if (this.selectedIndex > this.cursor)
        {
          this.scrollIndex -= 1;
          if (this.cursor < 0)
          {
            this.cursor = (ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries.length - 1);
            this.scrollIndex = this.availableCount - 1;
          }
          // Skips unavailable entries, wrapping to the last entry. Each skip leaves scrollIndex
          // alone, since it counts available entries only.
          while (!ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.cursor].available)
          {
            this.cursor -= 1;
            if (this.cursor < 0)
            {
              this.cursor = (ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries.length - 1);
            }
          }
        }
        else if ((GameCanvas.stickyKeys != 16) && (GameCanvas.stickyKeys != 4096) && (GameCanvas.stickyKeys != 32) && (GameCanvas.stickyKeys != 64))
        {
          this.scrollIndex += 1;
          if (this.cursor > ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries.length - 1)
          {
            this.cursor = 0;
            this.scrollIndex = 0;
          }
          // Wrapping forward to entry 0 also resets scrollIndex, so the list is drawn from the top
          // again.
          while (!ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.cursor].available)
          {
            this.cursor += 1;
            if (this.cursor > ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries.length - 1)
            {
              this.cursor = 0;
              this.scrollIndex = 0;
            }
          }
        }
        this.selectedIndex = this.cursor;
        break;
      case 2:
        // The yes/no cursor toggles between 0 and 1 in either direction.
        if (this.cursor < 0)
        {
          this.cursor = 1;
        }
        if (this.cursor > 1)
        {
          this.cursor = 0;
        }
      }
    }
    GameMain.canvas.clearKeys();
  }

  public final void render(Graphics painter)
  {
    painter.setColor(255, 255, 255);
    painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
    painter.drawImage(this.g.uiBgImage, 0, 0, 0);
    // pX and pY collect where the pointer animation is drawn at the end; each state branch below
    // sets them.
    int cellSize = GameMain.lineHeight2;
    int pX;
    int pY;
    if (this.shopId != -1)
    {
      DrawUtil.drawBevelBox(painter, 0, 0, GameMain.canvas.screenWidth, 40, false, 1);
      DrawUtil.drawBevelBox(painter, 0, 40, this.g.charSpacing * 4, GameMain.canvas.screenHeight - 40, false, 2);
      int textX = 0 + this.g.charSpacing;
      int textY = 50;
      painter.setColor(9, 62, 80);
      pX = pY = 0;
      for (int categoryIdx = 0; categoryIdx < ItemTable.shopItemIds[this.shopId].length; categoryIdx++)
      {
        painter.drawString(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][categoryIdx]].title, textX, textY, 0);
        // The pointer sits just right of the highlighted category title.
        if ((this.state == 0) && (categoryIdx == this.cursor))
        {
          pX = textX + GameCanvas.font.stringWidth(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][categoryIdx]].title);
          pY = textY + this.g.lineHeight / 2 + 1;
        }
        textY += this.g.lineHeight + 2;
      }
      textX += this.g.charSpacing * 3;
      // The goods box takes two thirds of the height below the 40-pixel top bar, and the
      // description box takes the rest. With screenHeight 320, that is 280 / 3 * 2 = 186 pixels.
      int goodsBoxHeight = (GameMain.canvas.screenHeight - 40) / 3 * 2;
      DrawUtil.drawBevelBox(painter, textX, 40, GameMain.canvas.screenWidth - textX, goodsBoxHeight, false, 2);
      DrawUtil.drawBevelBox(painter, textX, 40 + goodsBoxHeight, GameMain.canvas.screenWidth - textX, GameMain.canvas.screenHeight - (40 + goodsBoxHeight) - 1, false, 3);
      textX += this.g.charSpacing;
      // With goodsBoxHeight 186 and cellSize 24, (186 - 15) / 28 gives 6 rows.
      int goodsRows = (goodsBoxHeight - 15) / (cellSize + 4);
      // Keeps the selected entry on the last visible row once it passes the box. With goodsRows 6
      // and scrollIndex 7, the first 2 available entries are skipped.
      int skipCount = this.scrollIndex - goodsRows + 1;
      int descBoxHeight = GameMain.canvas.screenHeight - (40 + goodsBoxHeight);
      int descBoxWidth = GameMain.canvas.screenWidth - textX;
      textY = 40 + goodsBoxHeight + 10;
      String[] descLines = null;
      if (this.state == 1)
      {
        pX = textX + cellSize - 3;
      }
      int drawnRows = 0;
      int rowY = 50;
      for (int entryIdx = 0; entryIdx < ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries.length; entryIdx++)
      {
        if (ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx].available)
        {
          // skip rows scrolled above the visible list
          if (skipCount > 0)
          {
            skipCount--;
          }
          else
          {
            drawnRows++;
            DrawUtil.drawBevelBox(painter, textX, rowY, cellSize, cellSize, true, 3);
            // Item icons are 16 pixels square and centred in the cell.
            ItemTable.drawItem(new FrameInfo(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx].typeIndex, ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx].itemId), painter, (cellSize - 16) / 2 + textX, (cellSize - 16) / 2 + rowY, true);
            int nameBoxX = textX + (cellSize + 4);
            DrawUtil.drawBevelBox(painter, nameBoxX, rowY, GameMain.canvas.screenWidth - nameBoxX - 10, cellSize, true, 3);
            painter.setColor(0);
            painter.drawString(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx].name, nameBoxX + 5, rowY + 4, 0);
            int priceIconX = nameBoxX + (GameCanvas.font.stringWidth(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx].name) + 5);
            DrawUtil.drawImageCell(painter, GameMain.goldImage, priceIconX, rowY + 4, 16, 16, 1);
            painter.setColor(0);
            painter.drawString("" + ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx].price, priceIconX + 16, rowY + 4, 0);
            // Only the highlighted row produces the wrapped description lines that the text below
            // draws.
            if ((this.state == 1) && (entryIdx == this.selectedIndex))
            {
              pY = rowY + this.g.lineHeight / 4 * 3 + 1;
              String description = ItemTable.buildDescription(ItemTable.createRef(ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[entryIdx]));
              descLines = DrawUtil.wrapText(description, descBoxWidth);
            }
            // The loop stops after a full box of rows, so entries beyond it are neither drawn nor
            // wrapped.
            if (drawnRows == goodsRows)
            {
              break;
            }
            rowY += cellSize + 4;
          }
        }
      }
      if (this.state == 1)
      {
        if (!this.g.dialogOpen)
        {
          goodsBoxHeight = this.g.lineHeight;
          painter.setColor(9, 62, 80);
          // The clip keeps the scrolling text inside the description box, 20 pixels short of its
          // bottom.
          painter.setClip(textX, textY, descBoxWidth, descBoxHeight - 20);
          // scrolling description of the selected item
          for (int lineIdx = 0; lineIdx < descLines.length; lineIdx++)
          {
            DrawUtil.drawColoredText(painter, descLines[lineIdx], textX, textY - this.scrollPixel, 0);
            textY += this.g.lineHeight + 2;
          }
          // The text rises 2 pixels per frame. Once it has scrolled past its full height, the
          // offset goes negative so the text re-enters from below.
          this.scrollPixel += 2;
          if (this.scrollPixel > descLines.length * (this.g.lineHeight + 2)) {
            this.scrollPixel = (-GameMain.canvas.screenHeight + textY - descBoxHeight);
          }
          painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
        }
      }
      else if (this.state == 2)
      {
        String prompt = "是否购买  #" + ItemTable.ITEM_TYPES[ItemTable.shopItemIds[this.shopId][this.itemIndex]].entries[this.selectedIndex].name + "/  ?";
        int[] pointerPos = DrawUtil.buildYesNoDialog(this.g, prompt, painter, this.cursor);
        pX = pointerPos[0];
        pY = pointerPos[1];
      }
    }
    else
    {
      DrawUtil.drawBevelBox(painter, 0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight, false, 1);
      DrawUtil.drawBevelBox(painter, 15, 20, GameMain.canvas.screenWidth - 30, GameMain.canvas.screenHeight - 40, false, 3);
      // Cells are cellSize plus a 4-pixel gap inside the 30-pixel margin. With screenWidth 240 and
      // cellSize 24, (240 - 34) / 28 gives 7 columns, and gridX = (210 - 196 + 4) / 2 + 15 = 24
      // centres them.
      this.columns = ((GameMain.canvas.screenWidth - 30 - 4) / (cellSize + 4));
      this.visibleRows = ((GameMain.canvas.screenHeight - 40 - 4) / (cellSize + 4));
      int gridX = (GameMain.canvas.screenWidth - 30 - this.columns * (cellSize + 4) + 4) / 2 + 15;
      int gridY = (GameMain.canvas.screenHeight - 40 - this.visibleRows * (cellSize + 4) + 4) / 2 + 20;
      int itemCount = this.g.hero.inventory.size();
      for (int row = 0; row < this.visibleRows; row++) {
        for (int col = 0; col < this.columns; col++)
        {
          DrawUtil.drawBevelBox(painter, gridX + (cellSize + 4) * col, gridY + (cellSize + 4) * row, cellSize, cellSize, true, -1);
          // Cells past the last inventory item are drawn empty.
          int cellIdx = (this.pageOffset + row) * this.columns + col;
          if ((cellIdx < itemCount) && (this.g.hero.inventory.size() != 0)) {
            ItemTable.drawItem((FrameInfo)this.g.hero.inventory.elementAt(cellIdx), painter, gridX + (cellSize + 4) * col + (cellSize - 16) / 2, gridY + (cellSize + 4) * row + (cellSize - 16) / 2, true);
          }
        }
      }
      if (this.state == 0)
      {
        pX = gridX + this.cursor % this.columns * (cellSize + 4) + cellSize / 2;
        pY = gridY + (this.cursor / this.columns - this.pageOffset) * (cellSize + 4) + cellSize / 2;
        // Arrows show more rows above or below; frameCounter / 3 % 3 bobs them by 0, 2 or 4 pixels.
        if (this.pageOffset != 0) {
          DrawUtil.drawImageCell(painter, GameMain.arrowImage, (GameMain.canvas.screenWidth - 30) / 2 + 15 - 6, 15 + 2 * (GameMain.frameCounter / 3 % 3), 13, 13, 0);
        }
        if (itemCount > (this.pageOffset + this.visibleRows) * this.columns) {
          DrawUtil.drawImageCell(painter, GameMain.arrowImage, (GameMain.canvas.screenWidth - 30) / 2 + 15 - 6, GameMain.canvas.screenHeight + 9 - 40 - 2 * (GameMain.frameCounter / 3 % 3), 13, 13, 1);
        }
      }
      else if (this.state == 1)
      {
        FrameInfo frameinfo = (FrameInfo)this.g.hero.inventory.elementAt(this.selectedIndex);
        UnitStats unitstats = ItemTable.getItem(frameinfo);
        if (ItemTable.ITEM_TYPES[frameinfo.roleIndex].category == 0)
        {
          // Labels are rebuilt every frame in state 1; their text must match the strings
          // prepareAction and the confirm branch compare against, and handleKey indexes into this
          // array, so a render must run between setState and the next key.
          this.actionLabels = new String[3];
          if (frameinfo.frameCount == unitstats.useCount) {
            this.actionLabels[0] = "已修理";
          } else {
            this.actionLabels[0] = "可修理";
          }
          this.actionLabels[1] = "卖出";
          this.actionLabels[2] = "全部修理";
        }
        else
        {
          this.actionLabels = new String[2];
          this.actionLabels[0] = "卖出";
          this.actionLabels[1] = "全部修理";
        }
        // The popup opens from the centre of the selected cell.
        int cellX = this.selectedIndex % this.columns * (cellSize + 4) + gridX;
        int popupX = cellX + cellSize / 2;
        int cellY = (this.selectedIndex / this.columns - this.pageOffset) * (cellSize + 4) + gridY;
        int popupY = cellY + cellSize / 2;
        int popupWidth = this.g.charSpacing * 4 + 15;
        int popupHeight = this.g.lineHeight * this.actionLabels.length + 10;
        // keep the popup inside the grid
        if (this.selectedIndex % this.columns > this.columns / 2) {
          popupX -= popupWidth;
        }
        if (this.selectedIndex / this.columns - this.pageOffset > this.visibleRows / 2) {
          popupY -= popupHeight;
        }
        DrawUtil.drawBevelBox(painter, popupX, popupY, popupWidth, popupHeight, true, 3);
        painter.setColor(0);
        for (int labelIdx = 0; labelIdx < this.actionLabels.length; labelIdx++)
        {
          painter.drawString(this.actionLabels[labelIdx], popupX + 5, popupY + 2 + this.g.lineHeight * labelIdx, 0);
        }
        // The pointer follows the label's character count times charSpacing, so it sits after the
        // highlighted label's text.
        pX = popupX + this.actionLabels[this.cursor].length() * this.g.charSpacing;
        pY = popupY + 10 + this.cursor * this.g.lineHeight;
      }
      else if (this.confirmText != null)
      {
        int[] pointerPos = DrawUtil.buildYesNoDialog(this.g, this.confirmText, painter, this.cursor);
        pX = pointerPos[0];
        pY = pointerPos[1];
      }
      else
      {
        pX = pY = 0;
      }
    }
    // The same three-frame animation index used for the arrows drives the pointer; the gold total
    // is drawn in the bottom-right corner in every state.
    GameMain.pointAni.draw(painter, pX, pY, 0, GameMain.frameCounter / 3 % 3, false);
    DrawUtil.drawImageCell(painter, GameMain.goldImage, GameMain.canvas.screenWidth - 78, GameMain.canvas.screenHeight - 20, 16, 16, 0);
    painter.setColor(0);
    painter.drawString("" + GameMain.gold, GameMain.canvas.screenWidth - 60, GameMain.canvas.screenHeight - 18, 0);
  }

  public final void tick()
  {
    int currentShopId = this.shopId;
  }
}
