public final class SpriteCache {
	String[] magicPaths;
	String[] spritePaths;
	String[] monsterPaths;
	String[] npcPaths;
	Animation[] magicSprites;
	Animation[] spriteSprites;
	Animation[] monsterSprites;
	Animation[] npcSprites;
	GameMain loader;

	public SpriteCache(final GameMain loader) {
		this.loader = loader;
	}

	static String[] parseCountedList(final String s, final String s2) {
		String[] array = null;
		int n = 0;
		final int index = s.indexOf(String.valueOf(String.valueOf(s2)).concat("Count="), 0);
		if (index != -1) {
			int index2 = s.indexOf("\r\n", index);
			final int int1 = Integer.parseInt(s.substring(s.indexOf("=", index) + 1, index2));
			if (int1 != 0) {
				array = new String[int1];
				for (int i = n; i < int1; ++i) {
					final int index3 = s.indexOf("=", s.indexOf("@ani=", index2));
					index2 = s.indexOf("\r\n", index3);
					array[i] = s.substring(index3 + 1, index2);
				}
			}
		}
		return array;
	}

	/**
	 * Releases and clears every slot of kinds 1, 0 and 2; kind 3 is not touched here.
	 */
	public final void releaseAll() {
		for (int i = 0; i < this.npcSprites.length; ++i) {
			if (this.npcSprites[i] != null) {
				this.npcSprites[i].release();
			}
			this.npcSprites[i] = null;
		}
		for (int j = 0; j < this.monsterSprites.length; ++j) {
			if (this.monsterSprites[j] != null) {
				this.monsterSprites[j].release();
			}
			this.monsterSprites[j] = null;
		}
		for (int k = 0; k < this.magicSprites.length; ++k) {
			if (this.magicSprites[k] != null) {
				this.magicSprites[k].release();
			}
			this.magicSprites[k] = null;
		}
	}

	/**
	 * Loads lazily. A slot is rebuilt when it is empty or its image is null, so a released sprite
	 * reloads on next use. n2 outside 0..3 returns null; n must index that kind's path array.
	 */
	public final Animation getSprite(final int n, final int n2) {
		Animation animation;
		switch (n2) {
			case 0: {
				if (this.monsterSprites[n] == null || this.monsterSprites[n].image == null) {
					this.monsterSprites[n] = new Animation(this.monsterPaths[n]);
				}
				animation = this.monsterSprites[n];
				break;
			}
			case 1: {
				if (this.npcSprites[n] == null || this.npcSprites[n].image == null) {
					this.npcSprites[n] = new Animation(this.npcPaths[n]);
				}
				animation = this.npcSprites[n];
				break;
			}
			case 3: {
				if (this.spriteSprites[n] == null || this.spriteSprites[n].image == null) {
					this.spriteSprites[n] = new Animation(this.spritePaths[n]);
				}
				animation = this.spriteSprites[n];
				break;
			}
			case 2: {
				if (this.magicSprites[n] == null || this.magicSprites[n].image == null) {
					this.magicSprites[n] = new Animation(this.magicPaths[n]);
				}
				animation = this.magicSprites[n];
				break;
			}
			default: {
				animation = null;
				break;
			}
		}
		return animation;
	}
}
