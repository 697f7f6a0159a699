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

	static String[] parseCountedList(final String text, final String kindName) {
		String[] paths = null;
		final int countPos = text.indexOf(kindName + "Count=", 0);
		if (countPos != -1) {
			int lineEnd = text.indexOf("\r\n", countPos);
			final int count = Integer.parseInt(text.substring(text.indexOf("=", countPos) + 1, lineEnd));
			if (count != 0) {
				paths = new String[count];
				for (int i = 0; i < count; ++i) {
					final int eqPos = text.indexOf("=", text.indexOf("@ani=", lineEnd));
					lineEnd = text.indexOf("\r\n", eqPos);
					paths[i] = text.substring(eqPos + 1, lineEnd);
				}
			}
		}
		return paths;
	}

	/**
	 * Calls release on each non-null NPC, monster and magic Animation, then clears its slot so
	 * that getSprite will rebuild it. All three arrays must already be non-null.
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
	 * reloads on next use. kind outside 0..3 returns null; spriteId must index that kind's path array.
	 */
	public final Animation getSprite(final int spriteId, final int kind) {
		Animation animation;
		switch (kind) {
			case 0: {
				if (this.monsterSprites[spriteId] == null || this.monsterSprites[spriteId].image == null) {
					this.monsterSprites[spriteId] = new Animation(this.monsterPaths[spriteId]);
				}
				animation = this.monsterSprites[spriteId];
				break;
			}
			case 1: {
				if (this.npcSprites[spriteId] == null || this.npcSprites[spriteId].image == null) {
					this.npcSprites[spriteId] = new Animation(this.npcPaths[spriteId]);
				}
				animation = this.npcSprites[spriteId];
				break;
			}
			case 3: {
				if (this.spriteSprites[spriteId] == null || this.spriteSprites[spriteId].image == null) {
					this.spriteSprites[spriteId] = new Animation(this.spritePaths[spriteId]);
				}
				animation = this.spriteSprites[spriteId];
				break;
			}
			case 2: {
				if (this.magicSprites[spriteId] == null || this.magicSprites[spriteId].image == null) {
					this.magicSprites[spriteId] = new Animation(this.magicPaths[spriteId]);
				}
				animation = this.magicSprites[spriteId];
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
