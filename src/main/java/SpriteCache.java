public final class SpriteCache {
	String[] pathsKind2;
	String[] pathsKind3;
	String[] pathsKind0;
	String[] pathsKind1;
	Animation[] spritesKind2;
	Animation[] spritesKind3;
	Animation[] spritesKind0;
	Animation[] spritesKind1;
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
		for (int i = 0; i < this.spritesKind1.length; ++i) {
			if (this.spritesKind1[i] != null) {
				this.spritesKind1[i].release();
			}
			this.spritesKind1[i] = null;
		}
		for (int j = 0; j < this.spritesKind0.length; ++j) {
			if (this.spritesKind0[j] != null) {
				this.spritesKind0[j].release();
			}
			this.spritesKind0[j] = null;
		}
		for (int k = 0; k < this.spritesKind2.length; ++k) {
			if (this.spritesKind2[k] != null) {
				this.spritesKind2[k].release();
			}
			this.spritesKind2[k] = null;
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
				if (this.spritesKind0[n] == null || this.spritesKind0[n].image == null) {
					this.spritesKind0[n] = new Animation(this.pathsKind0[n]);
				}
				animation = this.spritesKind0[n];
				break;
			}
			case 1: {
				if (this.spritesKind1[n] == null || this.spritesKind1[n].image == null) {
					this.spritesKind1[n] = new Animation(this.pathsKind1[n]);
				}
				animation = this.spritesKind1[n];
				break;
			}
			case 3: {
				if (this.spritesKind3[n] == null || this.spritesKind3[n].image == null) {
					this.spritesKind3[n] = new Animation(this.pathsKind3[n]);
				}
				animation = this.spritesKind3[n];
				break;
			}
			case 2: {
				if (this.spritesKind2[n] == null || this.spritesKind2[n].image == null) {
					this.spritesKind2[n] = new Animation(this.pathsKind2[n]);
				}
				animation = this.spritesKind2[n];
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
