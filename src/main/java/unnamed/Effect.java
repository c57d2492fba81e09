package unnamed;

/**
 * A running effect. SpriteManager drives it while it is active, and BattleThread waits on it.
 */
public final class Effect {

	public boolean active;

	public long startTime;

	public FrameAnimation animation = null;

	public Effect(boolean active) {
		this.active = active;
	}

	public final void start() {
		this.active = true;
		restart();
	}

	/**
	 * Restarts the timing without touching active, so a running effect keeps running.
	 */
	public final void restart() {
		this.startTime = System.currentTimeMillis();
	}

	public final void stop() {
		this.active = false;
	}
}
