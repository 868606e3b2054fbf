package app.landing;

import android.app.PictureInPictureParams;

/**
 * PictureInPictureParams exists only from API 26, so callers must check the version first.
 */
public abstract class PipParamsFactory {
	public static PictureInPictureParams.Builder newBuilder() {
		return new PictureInPictureParams.Builder();
	}
}
