package com.cytetix.djremixoffline;

/**
 * Passes the download result for one item to Audio553180. A successful download shows the track
 * info dialog.
 */
final class TrackDownloadCallback
implements TrackLoader.DownloadCallback 
{
	final private Audio553180	outer;
	final AudioItem item;
	
	TrackDownloadCallback(Audio553180 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackMetadata trackMetadata)
	{
		outer.showTrackInfoDialog(item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int networkError)
	{
		// only these two error codes keep the returned text
		switch (networkError)
		{
			case -3:
			case -1:
				
				outer.lastHtml = html;
				
				break;
				
			default:
				break;
		}
		
	}
}
