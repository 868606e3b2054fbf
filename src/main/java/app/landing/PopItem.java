package app.landing;

/**
 * One banner of the rolling popup: its image, the URL it opens and the popup index reported when
 * it is tapped.
 */
public class PopItem {
	/**
	 * All three fields start as "", so a banner missing one reads as empty rather than null, until
	 * a setter is given null.
	 */
	private String imageUrl = "";
	private String openUrl = "";
	private String idx = "";

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getOpenUrl() {
		return openUrl;
	}

	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}
}
