public final class BigMapConfig
{

	static SpriteInfo areas[] = null;

	/**
	 * Rows are {area index, flag}; rows beyond countAreaFlags keep their zero defaults.
	 */
	public static int areaFlags[][] = null;

	static int countAreaFlags = 0;

	public BigMapConfig()
	{
	}

	/**
	 * Returns the first area whose data list contains the current scene; with no match it returns
	 * 0, so area 0 doubles as the fallback.
	 */
	public static int findCurrentAreaIndex()
	{
		for(int i = 0; i < areas.length; i++)
		{
			for(int j = 0; j < areas[i].data.length; j++)
				if(areas[i].data[j] == GameMain.currentScene)
					return i;

		}

		return 0;
	}

	public static void loadConfig()
	{
		int posX;
		int posY;
		int dir;
		int sceneId;
			String content = GameMain.canvas.readText("/option/bigMapValue.txt");
			int pos = 0;
			countAreaFlags = 0;
			// Each value lies between "=" and the next "|", so "@sendCount=3|" sizes areaFlags at
			// 3 rows.
			pos = content.indexOf("@sendCount=", pos);
			pos = content.indexOf("=", pos);
			int nPos = content.indexOf("|", ++pos);
			int numAreaFlags = Integer.parseInt(content.substring(pos, nPos));
			areaFlags = new int[numAreaFlags][2];
			pos = content.indexOf("@count=", nPos);
			pos = content.indexOf("=", pos);
			nPos = content.indexOf("|", ++pos);
			int count = Integer.parseInt(content.substring(pos, nPos));
			areas = new SpriteInfo[count];
			// position in content where the search for the next entry starts
			int lineEnd = nPos;
			for(int i = 0; i < count; i++)
			{
			// Each entry runs from "@name" to the next CRLF, so every entry must sit on one
			// CRLF-terminated line.
			pos = content.indexOf("@name", lineEnd);
			lineEnd = content.indexOf("\r\n", pos);
			String entry = content.substring(pos, lineEnd);
			pos = entry.indexOf("@name");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			String areaName = entry.substring(pos, nPos);
			pos = entry.indexOf("@bx");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			int bX = Integer.parseInt(entry.substring(pos, nPos));
			pos = entry.indexOf("@by");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			int bY = Integer.parseInt(entry.substring(pos, nPos));
			pos = entry.indexOf("@showMap");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			String showMap = entry.substring(pos, nPos);			
			int[] data = new int[Integer.parseInt(showMap)];
			pos = entry.indexOf("@showed");
			pos = entry.indexOf("=", pos);
			// "@showed" holds showMap comma-separated numbers, the last ending at "|"; showMap 2
			// with "@showed=4,7|" gives {4,7}, and pos = nPos lets the next ++pos skip the
			// separator.
			for(int k = 0; k < data.length; k++)
			{
				if(k == data.length - 1)
					nPos = entry.indexOf("|", ++pos);
				else
					nPos = entry.indexOf(",", ++pos);
				data[k] = Integer.parseInt(entry.substring(pos, nPos));
				pos = nPos;
			}

			areas[i] = new SpriteInfo();
			areas[i].name = areaName;
			areas[i].data = data;
			areas[i].tileX = bX;
			areas[i].tileY = bY;
			pos = entry.indexOf("@intro");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			areas[i].label = entry.substring(pos, nPos);
			pos = entry.indexOf("@senceid");
			// Entries without "@senceid" take no areaFlags row.
			if(pos == -1)
			{
				areas[i].loop = false;
				continue;
			}
			// entries with a scene id are tracked in areaFlags
			areaFlags[countAreaFlags][0] = i;
			areaFlags[countAreaFlags][1] = 0;
			// "@sendCount" must be at least the number of such entries, or this index runs past
			// the array.
			countAreaFlags++;
			areas[i].loop = true;
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			sceneId = Integer.parseInt(entry.substring(pos, nPos));
			pos = entry.indexOf("@x");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			posX = Integer.parseInt(entry.substring(pos, nPos));
			pos = entry.indexOf("@y");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			posY = Integer.parseInt(entry.substring(pos, nPos));
			pos = entry.indexOf("@dir");
			pos = entry.indexOf("=", pos);
			nPos = entry.indexOf("|", ++pos);
			dir = Integer.parseInt(entry.substring(pos, nPos));
			// Scene id, x, y and direction are kept in the priority, rows, frames and x fields.
			areas[i].priority = sceneId;
			areas[i].rows = posX;
			areas[i].frames = posY;
			areas[i].x = dir;
		}
	}

	public static boolean isAreaShown(int areaIndex)
	{
		boolean isShow = false;
		for(int i = 0; i < areaFlags.length; i++)
		{
			// Only a matching row with flag 1 counts as shown.
			if(areaIndex != areaFlags[i][0] || areaFlags[i][1] != 1)
				continue;
			isShow = true;
			break;
		}
		return isShow;
	}
}
