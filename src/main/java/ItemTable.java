/*
 * Loads item definitions from a text resource into a static table of item types, each holding an
 * array of per-item stats, and also reads shop lists and a base unit price from the same text.
 * Lookups, drawing, stat totals and description text are then all served from that table.
 * loadItemData must run first, since every other method indexes ITEM_TYPES. An item is addressed
 * by a FrameInfo carrying a type index (roleIndex), an entry index (stateIndex), a count and
 * optional socket rows. Each socket row holds another item's type index, entry index and a flag,
 * and getStat adds those socketed items' stats to the base. Item sheets are loaded lazily by
 * drawItem and dropped by clearImageCache.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemTable {

	/**
	 * Shared fallback sheet, loaded on the first drawItem call and released by clearImageCache.
	 */
	private static Image weaponIcon = null;
	/**
	 * Indexed by type index; stays null until loadItemData runs, so any use before then throws
	 * NullPointerException.
	 */
	static ItemType[] ITEM_TYPES;

	/**
	 * Relies on typeIndex and itemId holding the type and entry indices set by loadItemData.
	 */
	public static FrameInfo createRef(UnitStats unitStats) {
		return new FrameInfo(unitStats.typeIndex, unitStats.itemId);
	}

	/**
	 * Only drops image references; the parsed item data stays, and drawItem reloads each sheet the
	 * next time it is needed.
	 */
	public static void clearImageCache() {
		for (int i = 0; i < ITEM_TYPES.length; i++) {
			if (ITEM_TYPES[i].frames != null)
				ITEM_TYPES[i].frames = null;
		}
		weaponIcon = null;
	}

	/**
	 * The first six attributes are added to the actor; the last four of these are added with no
	 * cap, so calling this twice for one item doubles those bonuses.
	 */
	public static void applyItemStats(UnitStats unitStats, Actor actor) {
		actor.curHp += unitStats.attributes[0];
		actor.curMp += unitStats.attributes[1];
		actor.attack += unitStats.attributes[2];
		actor.defense += unitStats.attributes[3];
		actor.magicAttack += unitStats.attributes[4];
		actor.magicDefense += unitStats.attributes[5];
		// Both clamps run after the item bonuses are added, so the current values never exceed
		// their caps. attributes[6] is not applied here.
		if (actor.curMp > actor.maxMp)
			actor.curMp = actor.maxMp;
		if (actor.curHp > actor.maxHp)
			actor.curHp = actor.maxHp;
	}

	public static void drawItem(FrameInfo frameInfo, Graphics painter, int x, int y, boolean drawCount) {
		weaponIcon = DrawUtil.loadImageIfNull(weaponIcon, "/itempng/weaponicon.png");
		if (ITEM_TYPES[frameInfo.roleIndex].frames == null && ITEM_TYPES[frameInfo.roleIndex].spriteName != null)
			ITEM_TYPES[frameInfo.roleIndex].frames = DrawUtil.loadImageIfNull(
					ITEM_TYPES[frameInfo.roleIndex].frames, ITEM_TYPES[frameInfo.roleIndex].spriteName);
		// If there is no sheet or the entry has no @imgID (imageId -1), the fallback weaponIcon is
		// used, with the frame index taken from the type's @imgID.
		if (ITEM_TYPES[frameInfo.roleIndex].frames != null
				&& ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex].imageId >= 0) {
			DrawUtil.drawImageCell(painter, ITEM_TYPES[frameInfo.roleIndex].frames, x, y, 16, 16,
					ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex].imageId);
		} else
			DrawUtil.drawImageCell(painter, weaponIcon, x, y, 16, 16, ITEM_TYPES[frameInfo.roleIndex].imageId);
		// The count's right edge sits at x + iconSize and each digit is taken as 7 px wide: a
		// count of 12 with iconSize 16 starts at x + 2, y + 9.
		if (ITEM_TYPES[frameInfo.roleIndex].category != 0 & drawCount) {
			// count drawn at the bottom-right corner of the icon
			String countText = String.valueOf(frameInfo.frameCount);
			DrawUtil.drawSpriteDigits(painter, GameMain.iconSize + x - countText.length() * 7,
					GameMain.iconSize + y - 7, countText, 0, false);
		}
	}

	static int price;
	static String spriteName;

	static void loadItemData() {
		String text = GameMain.canvas.readText("/option/itemValue.txt");
		int countStart = text.indexOf("=", text.indexOf("@typeCount")) + 1;
		ITEM_TYPES = new ItemType[Integer.parseInt(text.substring(countStart, text.indexOf("|", countStart)))];
		int imgStart = text.indexOf("=", text.indexOf("@itemImg")) + 1;
		spriteName = text.substring(imgStart, text.indexOf("|", imgStart));
		int unitPriceStart = text.indexOf("=", text.indexOf("@unitPrice")) + 1;
		price = Integer.parseInt(text.substring(unitPriceStart, text.indexOf("|", unitPriceStart)));
		// Shop parsing starts at @shopcount. After each shop, cursor points just past its last id,
		// so the next @shopName search begins there.
		int cursor = text.indexOf("=", text.indexOf("@shopcount")) + 1;
		int shopCount = Integer.parseInt(text.substring(cursor, text.indexOf("|", cursor)));
		shopNames = new String[shopCount];
		shopItemIds = new int[shopCount][];
		for (int shopIdx = 0; shopIdx < shopCount; shopIdx++) {
			int shopNameStart = text.indexOf("=", text.indexOf("@shopName", cursor)) + 1;
			shopNames[shopIdx] = text.substring(shopNameStart, text.indexOf("|", shopNameStart));
			int idCountStart = text.indexOf("=", text.indexOf("@idCount", shopNameStart)) + 1;
			shopItemIds[shopIdx] = new int[Integer.parseInt(text.substring(idCountStart,
					text.indexOf("|", idCountStart)))];
			cursor = text.indexOf("=", text.indexOf("@id", idCountStart)) + 1;
			// ids are comma separated, the last one ends with '|'
			int idEnd = text.indexOf(shopItemIds[shopIdx].length - 1 == 0 ? "|" : ",", cursor);
			shopItemIds[shopIdx][0] = Integer.parseInt(text.substring(cursor, idEnd));
			for (int idIdx = 1; idIdx < shopItemIds[shopIdx].length; idIdx++) {
				cursor = idEnd + 1;
				idEnd = text.indexOf(idIdx == shopItemIds[shopIdx].length - 1 ? "|" : ",", cursor);
				shopItemIds[shopIdx][idIdx] = Integer.parseInt(text.substring(cursor, idEnd));
			}
		}
		// After the shop loop, cursor points past the last shop's ids; after each type it points
		// past that type's last entry line.
		for (int typeIdx = 0; typeIdx < ITEM_TYPES.length; typeIdx++) {
			int lineCursor = text.indexOf("@typeName", cursor);
			cursor = text.indexOf("\r\n", lineCursor);
			String typeLine = text.substring(lineCursor, cursor);
			// Keys in a type line are read in the order @typeName, @count, @type, @tCount,
			// optional @imgSrc, @imgID, each search starting after the previous value.
			int titleStart = typeLine.indexOf("=", typeLine.indexOf("@typeName", 0)) + 1;
			String title = typeLine.substring(titleStart, typeLine.indexOf("|", titleStart));
			int entryCountStart = typeLine.indexOf("=", typeLine.indexOf("@count", titleStart)) + 1;
			int entryCount = Integer.parseInt(typeLine.substring(entryCountStart,
					typeLine.indexOf("|", entryCountStart)));
			int equipTypeStart = typeLine.indexOf("=", typeLine.indexOf("@type", entryCountStart)) + 1;
			int equipType = Integer.parseInt(typeLine.substring(equipTypeStart,
					typeLine.indexOf("|", equipTypeStart)));
			int tCountStart = typeLine.indexOf("=", typeLine.indexOf("@tCount", equipTypeStart)) + 1;
			int tCount = Integer.parseInt(typeLine.substring(tCountStart,
					typeLine.indexOf("|", tCountStart)));
			String typeSprite = null;
			int imgSrcPos = typeLine.indexOf("@imgSrc", tCountStart);
			if (imgSrcPos != -1) {
				imgSrcPos = typeLine.indexOf("=", imgSrcPos) + 1;
				typeSprite = typeLine.substring(imgSrcPos, typeLine.indexOf("|", imgSrcPos));
			}
			// When @imgSrc is absent, imgSrcPos is -1, and indexOf with a negative start searches
			// from 0.
			int typeImgStart = typeLine.indexOf("=", typeLine.indexOf("@imgID", imgSrcPos)) + 1;
			int typeImgId = Integer.parseInt(typeLine.substring(typeImgStart,
					typeLine.indexOf("|", typeImgStart)));
			ITEM_TYPES[typeIdx] = new ItemType();
			ITEM_TYPES[typeIdx].title = title;
			ITEM_TYPES[typeIdx].entries = new UnitStats[entryCount];
			ITEM_TYPES[typeIdx].category = equipType;
			ITEM_TYPES[typeIdx].spriteName = typeSprite;
			ITEM_TYPES[typeIdx].imageId = typeImgId;
			ITEM_TYPES[typeIdx].height = tCount;
			for (int entryIdx = 0; entryIdx < ITEM_TYPES[typeIdx].entries.length; entryIdx++) {
				// Entry searches start from the type line's start and then from each entry's CRLF,
				// so the count lines beginning with @name must directly follow their type line.
				int entryStart = text.indexOf("@name", lineCursor);
				lineCursor = text.indexOf("\r\n", entryStart);
				String entryLine = text.substring(entryStart, lineCursor);
				int entryNameStart = entryLine.indexOf("=", entryLine.indexOf("@name")) + 1;
				String entryName = entryLine.substring(entryNameStart,
						entryLine.indexOf("|", entryNameStart));
				// @liml is optional; -1 is stored when it is absent.
				int limitPos = entryLine.indexOf("@liml");
				int levelLimit;
				if (limitPos != -1) {
					int limitStart = entryLine.indexOf("=", limitPos) + 1;
					levelLimit = Integer.parseInt(entryLine.substring(limitStart,
							entryLine.indexOf("|", limitStart)));
				} else
					levelLimit = -1;
				// The entry's @type value is stored as level; the search runs from the line start.
				int levelStart = entryLine.indexOf("=", entryLine.indexOf("@type")) + 1;
				int level = Integer.parseInt(entryLine.substring(levelStart,
						entryLine.indexOf("|", levelStart)));
				// Stays -1 without @imgID, which makes drawItem use weaponIcon with the type's
				// image id.
				int imageId = -1;
				int imageIdPos = entryLine.indexOf("@imgID");
				if (imageIdPos != -1) {
					int imageIdStart = entryLine.indexOf("=", imageIdPos) + 1;
					imageId = Integer.parseInt(entryLine.substring(imageIdStart, entryLine.indexOf("|", imageIdStart)));
				}
				boolean shown = true;
				int itemPrice = 0;
				// Always seven slots; category 3 entries never receive this array.
				int[] stats = new int[7];
				int holes = 0;
				int useCount;
				// category 3 entries get only name, levelLimit, level, imageId and intro; attributes,
				// price and the type/entry back-indices are not set.
				if (ITEM_TYPES[typeIdx].category != 3) {
					if (entryLine.indexOf("@unshow") != -1) {
						shown = false;
					}

					if (ITEM_TYPES[typeIdx].category == 0) {
						// @hole is read only for category 0 and must be present there.
						int holeStart = entryLine.indexOf("=", entryLine.indexOf("@hole")) + 1;
						holes = Integer.parseInt(entryLine.substring(holeStart,
								entryLine.indexOf("|", holeStart)));
					}
					// @att holds seven comma-separated values, the last closed by '|':
					// "@att=10,0,3,2,0,0,1|" gives {10,0,3,2,0,0,1}.
					int attStart = entryLine.indexOf("=", entryLine.indexOf("@att")) + 1;
					int attEnd = entryLine.indexOf(",", attStart);
					stats[0] = Integer.parseInt(entryLine.substring(attStart, attEnd));
					for (int statIdx = 1; statIdx < 7; statIdx++) {
						attEnd++;
						int nextEnd = entryLine.indexOf(statIdx == 6 ? "|" : ",", attEnd);
						stats[statIdx] = Integer.parseInt(entryLine.substring(attEnd, nextEnd));
						attStart = attEnd;
						attEnd = nextEnd;
					}
					// Defaults to 1 when @useCount is absent.
					int useCountPos = entryLine.indexOf("@useCount");
					if (useCountPos != -1) {
						attStart = entryLine.indexOf("=", useCountPos) + 1;
						useCount = Integer.parseInt(entryLine.substring(attStart,
								entryLine.indexOf("|", attStart)));
					} else
						useCount = 1;
					if (ITEM_TYPES[typeIdx].category == 0) {
						// HP and MP are left out: stats 2..6 of 3,2,0,0,1 with price 10 give 6 *
						// 10 = 60.
						itemPrice = (stats[2] + stats[3] + stats[4] + stats[5] + stats[6]) * price;
					} else {
						if (ITEM_TYPES[typeIdx].category == 1) {
							// Integer division throughout: stats[0]=12, stats[1]=8, stats 2..6 summing
							// to 6, price 10 gives 2 + 2 + 90 = 94. Other types stay 0 unless
							// @price is given.
							itemPrice = stats[0] / 6 + stats[1] / 4 + (stats[2] + stats[3] + stats[4] + stats[5] + stats[6])
									* price * 3 / 2;
						}
					}
					// an explicit @price overrides the computed one
					if (entryLine.indexOf("@price") != -1) {
						int itemPriceStart = entryLine.indexOf("=", entryLine.indexOf("@price")) + 1;
						itemPrice = Integer.parseInt(entryLine.substring(itemPriceStart,
								entryLine.indexOf("|", itemPriceStart)));
					}
				} else
					useCount = 1;
				// @intro is read for every category, so every entry line needs it.
				int introStart = entryLine.indexOf("=", entryLine.indexOf("@intro")) + 1;
				String intro = entryLine.substring(introStart, entryLine.indexOf("|", introStart));
				ITEM_TYPES[typeIdx].entries[entryIdx] = new UnitStats();
				ITEM_TYPES[typeIdx].entries[entryIdx].name = entryName;
				ITEM_TYPES[typeIdx].entries[entryIdx].levelLimit = levelLimit;
				ITEM_TYPES[typeIdx].entries[entryIdx].level = level;
				ITEM_TYPES[typeIdx].entries[entryIdx].imageId = imageId;
				ITEM_TYPES[typeIdx].entries[entryIdx].intro = intro;
				if (ITEM_TYPES[typeIdx].category != 3) {
					ITEM_TYPES[typeIdx].entries[entryIdx].available = shown;
					ITEM_TYPES[typeIdx].entries[entryIdx].holeCount = holes;
					ITEM_TYPES[typeIdx].entries[entryIdx].attributes = stats;
					ITEM_TYPES[typeIdx].entries[entryIdx].price = itemPrice;
					ITEM_TYPES[typeIdx].entries[entryIdx].useCount = useCount;
					// These back-indices let createRef rebuild a FrameInfo from the entry alone.
					ITEM_TYPES[typeIdx].entries[entryIdx].typeIndex = typeIdx;
					ITEM_TYPES[typeIdx].entries[entryIdx].itemId = entryIdx;
				}
				// Moves the outer cursor to the end of this entry line, so the next @typeName
				// search starts after it.
				cursor = lineCursor;
			}
		}
	}

	public static UnitStats getItem(FrameInfo frameInfo) {
		// Does no range check; an index outside the table throws ArrayIndexOutOfBoundsException.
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
		stringBuffer.append(getItem(frameInfo).intro);
		stringBuffer.append("&");
		// Stats come from getStat, so socket bonuses are included. Category 0 closes stat values
		// with "*", category 1 with "/ " and category 2 with "&".
		switch (ITEM_TYPES[frameInfo.roleIndex].category) {
		case 0:
			stringBuffer.append("#\u6b66\u5668\u7b49\u7ea7\u9650\u5236"
							+ " \uff1a/");
			stringBuffer.append(unitStats.levelLimit);
			stringBuffer.append("&#\u5f53\u524d\u8010\u4e45:/");
			// Shows the FrameInfo's own count next to the entry's total useCount.
			stringBuffer.append(frameInfo.frameCount);
			stringBuffer.append("&#\u603b\u8010\u4e45:/");
			stringBuffer.append(unitStats.useCount);
			stringBuffer
			.append( "&#\u69fd\u5b54\u6570"
							+ "\u76ee\uff1a/");
			stringBuffer.append(unitStats.holeCount);
			stringBuffer.append("*");
			for (int i = 0; i < 7; i++) {
				int stat = getStat(frameInfo, i);
				if (stat != 0) {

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
					stringBuffer.append(stat);
					stringBuffer.append("*");

				}
			}
			// The socket section is appended only when the FrameInfo has a sockets array, even if
			// that array is empty.
			if (frameInfo.sockets != null) {
				boolean noInlays = false;
				stringBuffer.append("#\u9576\u5d4c \uff1a/");
				Vector inlayNames = new Vector(5);
				// collect inlaid items up to the first empty slot
				for (int i = 0; i < frameInfo.sockets.length; i++) {
					if (frameInfo.sockets[i][2] != 0) {
						inlayNames
								.addElement(lookupItem(
										frameInfo.sockets[i][0],
										frameInfo.sockets[i][1]).name);
					} else {
						// If the first socket is empty, a fixed marker is appended and grouping is
						// skipped. An empty slot later in the array just ends the collection.
						if (i == 0) {
							stringBuffer.append("\u65e0");
							noInlays = true;
						}
						break;
					}
				}
				if (!noInlays) {
					// Groups identical names in order of first appearance: [A, B, A] yields "A x
					// 2" and then "B x 1".
					for (; inlayNames.size() != 0;) {
						String inlayName = (String) inlayNames.elementAt(0);
						int sameCount = 0;
						for (int i = 0; i < inlayNames.size(); i++) {
							if (inlayName.equals(inlayNames.elementAt(i))) {
								inlayNames.removeElementAt(i);
								// Steps back after a removal so the element shifted into index i
								// is still checked.
								i--;
								sameCount++;
							}
						}

						stringBuffer.append("#");
						stringBuffer.append(inlayName);
						stringBuffer.append("/\u0020"
									+ 'x'
								+ "\u0020");
						stringBuffer.append(sameCount);
						stringBuffer.append("&");
					}

				}
			}
			break;
		case 1:
			// Uses the same labels as category 0, except for index 6.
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
	 * Adds the same stat from every socket whose flag is exactly 1. A base of 5 plus two such
	 * sockets with 2 and 3 gives 10.
	 */
	public static int getStat(FrameInfo frameInfo, int statIdx) {
		int total = ITEM_TYPES[frameInfo.roleIndex].entries[frameInfo.stateIndex].attributes[statIdx];
		if (frameInfo.sockets != null) {
			for (int idx = 0; idx < frameInfo.sockets.length; idx++) {
				if (frameInfo.sockets[idx][2] == 1)
					total += ITEM_TYPES[frameInfo.sockets[idx][0]].entries[frameInfo.sockets[idx][1]].attributes[statIdx];
			}
		}
		return total;
	}

	static int[][] shopItemIds;
	static String[] shopNames;
}
