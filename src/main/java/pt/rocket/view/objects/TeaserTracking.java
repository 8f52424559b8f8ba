package pt.rocket.view.objects;

/**
 * Data structure to help tracking a {@link Teaser} when it's clicked
 */
public class TeaserTracking {
	
	private int mTeaserPosition;
	private Teaser teaser;
	
	/**
	 * Position is the teaser's index as given by the caller, stored unchanged for click tracking.
	 */
	public TeaserTracking(int mTeaserPosition, Teaser teaser) {
		this.mTeaserPosition = mTeaserPosition;
		this.teaser = teaser;
	}

	public Teaser getTeaser() {
		return teaser;
	}

	public int getTeaserPosition() {
		return mTeaserPosition;
	}

}
