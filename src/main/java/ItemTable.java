import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static table of item types and shop lists, filled once by loadItemData; every lookup indexes
 * ITEM_TYPES[roleIndex].entries[stateIndex] without bounds checks.
 */
public final class ItemTable {

	private static Image weaponIcon = null;
	static ItemType[] ITEM_TYPES;

	/**
	 * Relies on typeIndex and itemId holding the type and entry indices set by loadItemData.
	 */
	public static FrameInfo createRef(UnitStats unitStats) {
		return new FrameInfo(unitStats.typeIndex, unitStats.itemId);
	}

	/**
	 * Dropping the cached images makes drawItem reload them on next use.
	 */
	public static void clearImageCache() {
		for (int i = 0; i < ITEM_TYPES.length; i++) {
			if (ITEM_TYPES[i].frames != null)
				ITEM_TYPES[i].frames = null;
		}
		weaponIcon = null;
	}

	public static void applyItemStats(UnitStats unitStats, Actor actor) {
		actor.curHp += unitStats.attributes[0];
		actor.curMp += unitStats.attributes[1];
		actor.attack += unitStats.attributes[2];
		actor.defense += unitStats.attributes[3];
		actor.hitRate += unitStats.attributes[4];
		actor.magicDefense += unitStats.attributes[5];
		// Both clamps run after the item bonuses are added, so the current values never exceed
		// their caps. attributes[6] is not applied here.
		if (actor.curMp > actor.maxMp)
			actor.curMp = actor.maxMp;
		if (actor.curHp > actor.maxHp)
			actor.curHp = actor.maxHp;
	}

	public static void drawItem(FrameInfo frameInfo, Graphics painter, int x, int y, boolean flag) {
		weaponIcon = DrawUtil.loadImageIfNull(weaponIcon, "/itempng/weaponicon.png");
		// Type sprite sheets load lazily on first draw; types without @imgSrc never load one.
		if (ITEM_TYPES[frameInfo.roleIndex].frames == null && ITEM_TYPES[frameInfo.roleIndex].spriteName != null)
			ITEM_TYPES[frameInfo.roleIndex].frames = DrawUtil.loadImageIfNull(
					ITEM_TYPES[frameInfo.roleIndex].frames, ITEM_TYPES[frameInfo.roleIndex].spriteName);
		// If there is no sheet or the entry has no @imgID (rank -1), the fallback weaponIcon is
		// used, with the frame index taken from the type's @imgID.
		if (ITEM_TYPES[frameInfo.roleIndex].frames != null
				&& ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex].rank >= 0) {
			DrawUtil.drawImageCell(painter, ITEM_TYPES[frameInfo.roleIndex].frames, x, y, 16, 16,
					ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex].rank);
		} else
			DrawUtil.drawImageCell(painter, weaponIcon, x, y, 16, 16, ITEM_TYPES[frameInfo.roleIndex].width);
		// The non-short-circuit & evaluates both operands; neither has side effects.
		if (ITEM_TYPES[frameInfo.roleIndex].category != 0 & flag) {
			// count drawn at the bottom-right corner of the icon
			String string = String.valueOf(frameInfo.frameCount) + "";
			// Right-aligned at 7 px per digit: "12" starts 14 px left of the icon's right edge.
			DrawUtil.drawSpriteDigits(painter, GameMain.iconSize + x - string.length() * 7,
					GameMain.iconSize + y - 7, string, 0, false);
		}
	}

	static int price;
	static String spriteName;

	static void loadItemData() {
		String string = GameMain.canvas.readText("/option/itemValue.txt");
		int countStart = string.indexOf("=", string.indexOf("@typeCount")) + 1;
		ITEM_TYPES = new ItemType[Integer.parseInt(string.substring(countStart, string.indexOf("|", countStart)).toString())];
		int imgStart = string.indexOf("=", string.indexOf("@itemImg")) + 1;
		spriteName = string.substring(imgStart, string.indexOf("|", imgStart)).toString();
		int unitPriceStart = string.indexOf("=", string.indexOf("@unitPrice")) + 1;
		price = Integer.parseInt(string.substring(unitPriceStart, string.indexOf("|", unitPriceStart)).toString());
		int cursor = string.indexOf("=", string.indexOf("@shopcount")) + 1;
		int shopCount = Integer.parseInt(string.substring(cursor, string.indexOf("|", cursor)).toString());
		shopNames = new String[shopCount];
		shopItemIds = new int[shopCount][];
		for (int idx = 0; idx < shopCount; idx++) {
			int shopNameStart = string.indexOf("=", string.indexOf("@shopName", cursor)) + 1;
			shopNames[idx] = string.substring(shopNameStart, string.indexOf("|", shopNameStart)).toString();
			int idCountStart = string.indexOf("=", string.indexOf("@idCount", shopNameStart)) + 1;
			shopItemIds[idx] = new int[Integer.parseInt(string.substring(idCountStart,
					string.indexOf("|", idCountStart)).toString())];
			cursor = string.indexOf("=", string.indexOf("@id", idCountStart)) + 1;
			// ids are comma separated, the last one ends with '|'
			int idEnd = string.indexOf(shopItemIds[idx].length - 1 == 0 ? "|" : ",", cursor);
			shopItemIds[idx][0] = Integer.parseInt(string.substring(cursor, idEnd).toString());
			for (int idx1 = 1; idx1 < shopItemIds[idx].length; idx1++) {
				cursor = idEnd + 1;
				idEnd = string.indexOf(idx1 == shopItemIds[idx].length - 1 ? "|" : ",", cursor);
				shopItemIds[idx][idx1] = Integer.parseInt(string.substring(cursor, idEnd).toString());
			}
		}
		for (int typeIdx = 0; typeIdx < ITEM_TYPES.length; typeIdx++) {
			// The cursor sits after the last shop id or the previous type's last entry, so this
			// finds the next type line.
			int lineCursor = string.indexOf("@typeName", cursor);
			cursor = string.indexOf("\r\n", lineCursor);
			String typeLine = string.substring(lineCursor, cursor).toString();
			int titleStart = typeLine.indexOf("=", typeLine.indexOf("@typeName", 0)) + 1;
			String title = typeLine.substring(titleStart, typeLine.indexOf("|", titleStart)).toString();
			int entryCountStart = typeLine.indexOf("=", typeLine.indexOf("@count", titleStart)) + 1;
			int entryCount = Integer.parseInt(typeLine.substring(entryCountStart,
					typeLine.indexOf("|", entryCountStart)).toString());
			// The search starts after @count so it skips the "@type" prefix of "@typeName".
			int equipTypeStart = typeLine.indexOf("=", typeLine.indexOf("@type", entryCountStart)) + 1;
			int equipType = Integer.parseInt(typeLine.substring(equipTypeStart,
					typeLine.indexOf("|", equipTypeStart)).toString());
			int tCountStart = typeLine.indexOf("=", typeLine.indexOf("@tCount", equipTypeStart)) + 1;
			int tCount = Integer.parseInt(typeLine.substring(tCountStart,
					typeLine.indexOf("|", tCountStart)).toString());
			String typeSprite = null;
			int imgSrcPos = typeLine.indexOf("@imgSrc", tCountStart);
			if (imgSrcPos != -1) {
				imgSrcPos = typeLine.indexOf("=", imgSrcPos) + 1;
				typeSprite = typeLine.substring(imgSrcPos, typeLine.indexOf("|", imgSrcPos)).toString();
			}
			// If @imgSrc is absent, imgSrcPos is -1, and indexOf treats that as 0, searching the
			// whole line.
			int typeImgStart = typeLine.indexOf("=", typeLine.indexOf("@imgID", imgSrcPos)) + 1;
			int typeImgId = Integer.parseInt(typeLine.substring(typeImgStart,
					typeLine.indexOf("|", typeImgStart)).toString());
			ITEM_TYPES[typeIdx] = new ItemType();
			ITEM_TYPES[typeIdx].title = title;
			ITEM_TYPES[typeIdx].entries = new UnitStats[entryCount];
			ITEM_TYPES[typeIdx].category = equipType;
			ITEM_TYPES[typeIdx].spriteName = typeSprite;
			ITEM_TYPES[typeIdx].width = typeImgId;
			ITEM_TYPES[typeIdx].height = tCount;
			for (int entryIdx = 0; entryIdx < ITEM_TYPES[typeIdx].entries.length; entryIdx++) {
				// lineCursor starts at the type line, so the first @name found is on the line
				// after it; each later entry follows the previous one.
				int entryStart = string.indexOf("@name", lineCursor);
				lineCursor = string.indexOf("\r\n", entryStart);
				String entryLine = string.substring(entryStart, lineCursor).toString();
				int entryNameStart = entryLine.indexOf("=", entryLine.indexOf("@name")) + 1;
				String entryName = entryLine.substring(entryNameStart,
						entryLine.indexOf("|", entryNameStart)).toString();
				int limitPos = entryLine.indexOf("@liml");
				int levelLimit;
				if (limitPos != -1) {
					int limitStart = entryLine.indexOf("=", limitPos) + 1;
					levelLimit = Integer.parseInt(entryLine.substring(limitStart,
							entryLine.indexOf("|", limitStart)).toString());
				} else
					levelLimit = -1;
				int levelStart = entryLine.indexOf("=", entryLine.indexOf("@type")) + 1;
				int level = Integer.parseInt(entryLine.substring(levelStart,
						entryLine.indexOf("|", levelStart)).toString());
				int rank = -1;
				int rankPos = entryLine.indexOf("@imgID");
				if (rankPos != -1) {
					int rankStart = entryLine.indexOf("=", rankPos) + 1;
					rank = Integer.parseInt(entryLine.substring(rankStart, entryLine.indexOf("|", rankStart))
							.toString());
				}
				boolean bl = true;
				int itemPrice = 0;
				// Exactly seven stats are required in "@att=a,b,c,d,e,f,g|", with the last ending
				// at '|'.
				int[] is = new int[7];
				int holes = 0;
				int useCount;
				// category 3 entries get only name, kind, level, rank and label; attributes, price and
				// the type/entry back-indices are not set.
				if (ITEM_TYPES[typeIdx].category != 3) {
					if (entryLine.indexOf("@unshow") != -1) {
						bl = false;
					}

					if (ITEM_TYPES[typeIdx].category == 0) {
						int holeStart = entryLine.indexOf("=", entryLine.indexOf("@hole")) + 1;
						holes = Integer.parseInt(entryLine.substring(holeStart,
								entryLine.indexOf("|", holeStart)).toString());
					}
					int attStart = entryLine.indexOf("=", entryLine.indexOf("@att")) + 1;
					int attEnd = entryLine.indexOf(",", attStart);
					is[0] = Integer.parseInt(entryLine.substring(attStart, attEnd).toString());
					for (int statIdx = 1; statIdx < 7; statIdx++) {
						attEnd++;
						int nextEnd = entryLine.indexOf(statIdx == 6 ? "|" : ",", attEnd);
						is[statIdx] = Integer.parseInt(entryLine.substring(attEnd, nextEnd).toString());
						attStart = attEnd;
						attEnd = nextEnd;
					}
					int useCountPos = entryLine.indexOf("@useCount");
					if (useCountPos != -1) {
						attStart = entryLine.indexOf("=", useCountPos) + 1;
						useCount = Integer.parseInt(entryLine.substring(attStart,
								entryLine.indexOf("|", attStart)).toString());
					} else
						useCount = 1;
					if (ITEM_TYPES[typeIdx].category == 0) {
						// With stats 2..6 = 3,2,0,0,1 and price 10: (6) * 10 = 60.
						itemPrice = (is[2] + is[3] + is[4] + is[5] + is[6]) * price;
					} else {
						if (ITEM_TYPES[typeIdx].category == 1) {
							// Integer division throughout: is[0]=12, is[1]=8, stats 2..6 summing
							// to 6, price 10 gives 2 + 2 + 90 = 94. Other types stay 0 unless
							// @price is given.
							itemPrice = is[0] / 6 + is[1] / 4 + (is[2] + is[3] + is[4] + is[5] + is[6])
									* price * 3 / 2;
						}
					}
					// an explicit @price overrides the computed one
					if (entryLine.indexOf("@price") != -1) {
						int itemPriceStart = entryLine.indexOf("=", entryLine.indexOf("@price")) + 1;
						itemPrice = Integer.parseInt(entryLine.substring(itemPriceStart,
								entryLine.indexOf("|", itemPriceStart)).toString());
					}
				} else
					useCount = 1;
				int introStart = entryLine.indexOf("=", entryLine.indexOf("@intro")) + 1;
				String intro = entryLine.substring(introStart, entryLine.indexOf("|", introStart)).toString();
				ITEM_TYPES[typeIdx].entries[entryIdx] = new UnitStats();
				ITEM_TYPES[typeIdx].entries[entryIdx].name = entryName;
				ITEM_TYPES[typeIdx].entries[entryIdx].kind = levelLimit;
				ITEM_TYPES[typeIdx].entries[entryIdx].level = level;
				ITEM_TYPES[typeIdx].entries[entryIdx].rank = rank;
				ITEM_TYPES[typeIdx].entries[entryIdx].label = intro;
				if (ITEM_TYPES[typeIdx].category != 3) {
					ITEM_TYPES[typeIdx].entries[entryIdx].available = bl;
					ITEM_TYPES[typeIdx].entries[entryIdx].frameDataCount = holes;
					ITEM_TYPES[typeIdx].entries[entryIdx].attributes = is;
					ITEM_TYPES[typeIdx].entries[entryIdx].defense = itemPrice;
					ITEM_TYPES[typeIdx].entries[entryIdx].scale = useCount;
					// The type and entry indices are stored so createRef can rebuild a FrameInfo
					// pointing back at this entry.
					ITEM_TYPES[typeIdx].entries[entryIdx].typeIndex = typeIdx;
					ITEM_TYPES[typeIdx].entries[entryIdx].itemId = entryIdx;
				}
				// Lets the next type's @typeName search begin after this type's last entry.
				cursor = lineCursor;
			}
		}
	}

	public static UnitStats getItem(FrameInfo frameInfo) {
		return ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex];
	}

	/**
	 * Builds "#"-opened, "&"- or "*"-closed segments, with "/" between label and value. Only
	 * nonzero stats are listed. category 3 yields only name and intro.
	 */
	public static String buildDescription(FrameInfo frameInfo) {
		StringBuffer stringBuffer = new StringBuffer("#");
		UnitStats unitStats = getItem(frameInfo);
		stringBuffer.append(unitStats.name);
		stringBuffer.append("&#");
		stringBuffer.append(getItem(frameInfo).label);
		stringBuffer.append("&");
		switch (ITEM_TYPES[frameInfo.roleIndex].category) {
		case 0:
			stringBuffer.append("#\u6b66\u5668\u7b49\u7ea7\u9650\u5236"
							+ " \uff1a/");
			stringBuffer.append(unitStats.kind);
			stringBuffer.append("&#\u5f53\u524d\u8010\u4e45:/");
			stringBuffer.append(frameInfo.frameCount);
			stringBuffer.append("&#\u603b\u8010\u4e45:/");
			stringBuffer.append(unitStats.scale);
			stringBuffer
			.append( "&#\u69fd\u5b54\u6570"
							+ "\u76ee\uff1a/");
			stringBuffer.append(unitStats.frameDataCount);
			stringBuffer.append("*");
			for (int i = 0; i < 7; i++) {
				int item = getStat(frameInfo, i);
				if (item != 0) {

					switch (i) {
					case 0:
						stringBuffer.append("#\u589e\u52a0\u8840\u91cf"
								+"\uff1a/");
						break;
					case 1:
						stringBuffer.append("#\u589e\u52a0\u9b54\u91cf"
								+"\uff1a/");
						break;
					case 2:
						stringBuffer.append("#\u7269\u7406\u653b\u51fb"
								+ "\u529b\uff1a/");
						break;
					case 3:
						stringBuffer.append("#\u7269\u7406\u9632\u5fa1"
								+ "\u529b\uff1a/");
						break;
					case 4:
						stringBuffer.append("#\u9b54\u6cd5\u653b\u51fb"
								+ "\u529b\uff1a/");
						break;
					case 5:
						stringBuffer.append("#\u9b54\u6cd5\u9632\u5fa1"
								+ "\u529b\uff1a/");
						break;
					case 6:
						stringBuffer.append("#\u5e78\u8fd0\uff1a/");
						break;
					}
					stringBuffer.append(item);
					stringBuffer.append("*");

				}
			}
			if (frameInfo.sockets != null) {
				boolean bl = false;
				stringBuffer.append("#\u9576\u5d4c \uff1a/");
				Vector vector = new Vector(5);
				// collect inlaid items up to the first empty slot
				for (int i = 0; i < frameInfo.sockets.length; i++) {
					if (frameInfo.sockets[i][2] != 0) {
						vector
								.addElement(lookupItem(
										frameInfo.sockets[i][0],
										frameInfo.sockets[i][1]).name);
					} else {
						if (i == 0) {
							stringBuffer.append("\u65e0");
							bl = true;
						}
						break;
					}
				}
				if (!bl) {
					// Groups duplicate names with a count: names A,B,A produce "#A/ x 2&#B/ x 1&",
					// in first-seen order.
					for (; vector.size() != 0;) {
						String string = (String) vector.elementAt(0);
						int j = 0;
						for (int i = 0; i < vector.size(); i++) {
							if (string.equals((String) vector.elementAt(i))) {
								vector.removeElementAt(i);
								// Steps back so the element shifted into index i after removal is
								// also checked.
								i--;
								j++;
							}
						}

						stringBuffer.append("#");
						stringBuffer.append(string);
						stringBuffer.append("/\u0020"
									+ 'x'
								+ "\u0020");
						stringBuffer.append(j);
						stringBuffer.append("&");
					}

				}
			}
			break;
		case 1:
			for (int x = 0; x < 7; x++) {
				int stat = getStat(frameInfo, x);
				if (stat != 0) {

					switch (x) {
					case 0:
						stringBuffer.append("#\u589e\u52a0\u8840\u91cf"
								+"\uff1a/");
						break;
					case 1:
						stringBuffer.append("#\u589e\u52a0\u9b54\u91cf"
								+"\uff1a/");
						break;
					case 2:
						stringBuffer.append("#\u7269\u7406\u653b\u51fb"
								+ "\u529b\uff1a/");
						break;
					case 3:
						stringBuffer.append("#\u7269\u7406\u9632\u5fa1"
								+ "\u529b\uff1a/");
						break;
					case 4:
						stringBuffer.append("#\u9b54\u6cd5\u653b\u51fb"
								+ "\u529b\uff1a/");
						break;
					case 5:
						stringBuffer.append("#\u9b54\u6cd5\u9632\u5fa1"
								+ "\u529b\uff1a/");
						break;
					case 6:
						stringBuffer.append("#\u51e0\u7387\u589e\u52a0"
								+"\uff1a/");
						break;
					}
					stringBuffer.append(stat);
					// Type 1 ends each value with "/ " instead of "&".
					stringBuffer.append('/');
					stringBuffer.append(' ');
				}
			}

			break;
		case 2:
			for (int x = 0; x < 7; x++) {
				int stat = getStat(frameInfo, x);
				if (stat != 0) {

					switch (x) {
					case 0:
						stringBuffer.append("#\u589e\u52a0\u8840\u91cf"
								+"\uff1a/");
						break;
					case 1:
						stringBuffer.append("#\u589e\u52a0\u9b54\u91cf"
								+"\uff1a/");
						break;
					case 2:
						stringBuffer.append("#\u7269\u7406\u653b\u51fb"
								+ "\u529b\uff1a/");
						break;
					case 3:
						stringBuffer.append("#\u7269\u7406\u9632\u5fa1"
								+ "\u529b\uff1a/");
						break;
					case 4:
						stringBuffer.append("#\u9b54\u6cd5\u653b\u51fb"
								+ "\u529b\uff1a/");
						break;
					case 5:
						stringBuffer.append("#\u9b54\u6cd5\u9632\u5fa1"
								+ "\u529b\uff1a/");
						break;
					case 6:
						stringBuffer.append("#\u5e78\u8fd0\uff1a/");
						break;
					}
					stringBuffer.append(stat);
					stringBuffer.append('&');
				}
			}

			break;
		}
		return stringBuffer.toString();
	}

	public static FrameInfo newRef(int roleIndex, int stateIndex) {
		return new FrameInfo(roleIndex, stateIndex);
	}

	public static UnitStats lookupItem(int roleIndex, int stateIndex) {
		return ITEM_TYPES[roleIndex].entries[stateIndex];

	}

	/**
	 * Base stat plus that stat of every inlaid item whose slot flag [2] is exactly 1. Slot [0] is
	 * the type and [1] the entry. Base 5 with two inlays of 3 gives 11.
	 */
	public static int getStat(FrameInfo frameInfo, int statIdx) {
		int i = ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex].attributes[statIdx];
		if (frameInfo.sockets != null) {
			for (int idx = 0; idx < frameInfo.sockets.length; idx++) {
				if (frameInfo.sockets[idx][2] == 1)
					i += ITEM_TYPES[frameInfo.sockets[idx][0]].entries[frameInfo.sockets[idx][1]].attributes[statIdx];
			}
		}
		return i;
	}

	static int[][] shopItemIds;
	static String[] shopNames;
}
