public final class BigMapConfig
{

	static SpriteInfo areas[] = null;

	public static int areaFlags[][] = null;

	static int countAreaFlags = 0;

	public BigMapConfig()
	{
	}

	/**
	 * Returns the first area whose scene list contains the current scene; when none does, it falls
	 * back to 0, which looks the same as a match on area 0.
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
		int x2;
		int y2;
		int dir1;
		int priority1;
			String content = GameMain.canvas.readText("/option/bigMapValue.txt");
			int pos = 0;
			countAreaFlags = 0;
			pos = content.indexOf("@sendCount=", pos);
			pos = content.indexOf("=", pos);
			int nPos = content.indexOf("|", ++pos);
			String showNum = content.substring(pos, nPos).toString();
			int numAreaFlags = Integer.parseInt(showNum);
			// Sized by @sendCount; more entries carrying @senceid than this overflow the array.
			areaFlags = (new int[numAreaFlags][2]);
			pos = content.indexOf("@count=", nPos);
			pos = content.indexOf("=", pos);
			nPos = content.indexOf("|", ++pos);
			String countStr = content.substring(pos, nPos).toString();
			int count = Integer.parseInt(countStr);
			areas = new SpriteInfo[count];
			// position in content where the search for the next entry starts
			int lineEnd = nPos;
			for(int i = 0; i < count; i++)
			{
			pos = content.indexOf("@name", lineEnd);
			lineEnd = content.indexOf("\r\n", pos);
			String name = content.substring(pos, lineEnd).toString();
			pos = name.indexOf("@name");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String areaName = name.substring(pos, nPos);
			pos = name.indexOf("@bx");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String bx = name.substring(pos, nPos).toString();
			int bX = Integer.parseInt(bx);
			pos = name.indexOf("@by");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String by = name.substring(pos, nPos).toString();
			int counts = Integer.parseInt(by);
			pos = name.indexOf("@showMap");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String showMap = name.substring(pos, nPos).toString();			
			// @showMap gives the count for @showed, e.g. "@showMap=3|@showed=4,7,9|" gives
			// {4,7,9}.
			int[] data = new int[Integer.parseInt(showMap)];
			pos = name.indexOf("@showed");
			pos = name.indexOf("=", pos);
			for(int k = 0; k < data.length; k++)
			{
				if(k == data.length - 1)
					nPos = name.indexOf("|", ++pos);
				else
					nPos = name.indexOf(",", ++pos);
				String temp = name.substring(pos, nPos).toString();
				data[k] = Integer.parseInt(temp);
				// Resting on the separator lets the next ++pos step past it.
				pos = nPos;
			}

			areas[i] = new SpriteInfo();
			areas[i].name = areaName;
			areas[i].data = data;
			areas[i].tileX = bX;
			areas[i].tileY = counts;
			pos = name.indexOf("@intro");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			areas[i].label = name.substring(pos, nPos);
			pos = name.indexOf("@senceid");
			// Entries without @senceid stop here, so priority, rows, frames and x keep their
			// defaults.
			if(pos == -1)
			{
				areas[i].loop = false;
				continue;
			}
			// entries with a scene id are tracked in areaFlags
			areaFlags[countAreaFlags][0] = i;
			areaFlags[countAreaFlags][1] = 0;
			countAreaFlags++;
			areas[i].loop = true;
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String priorityStr = name.substring(pos, nPos).toString();
			priority1 = Integer.parseInt(priorityStr);
			pos = name.indexOf("@x");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String xStrs = name.substring(pos, nPos).toString();
			x2 = Integer.parseInt(xStrs);
			pos = name.indexOf("@y");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String yStrs = name.substring(pos, nPos).toString();
			y2 = Integer.parseInt(yStrs);
			pos = name.indexOf("@dir");
			pos = name.indexOf("=", pos);
			nPos = name.indexOf("|", ++pos);
			String dirStrs = name.substring(pos, nPos).toString();
			dir1 = Integer.parseInt(dirStrs);
			areas[i].priority = priority1;
			areas[i].rows = x2;
			areas[i].frames = y2;
			areas[i].x = dir1;
		}
	}

	public static boolean isAreaShown(int areaIndex)
	{
		boolean isShow = false;
		for(int i = 0; i < areaFlags.length; i++)
		{
			// Only a listed area whose flag has been set to 1 counts; loadConfig sets every flag
			// to 0.
			if(areaIndex != areaFlags[i][0] || areaFlags[i][1] != 1)
				continue;
			isShow = true;
			break;
		}
		return isShow;
	}
}
