package com.cytetix.djremixoffline;

/**
 * Shows only the title and description and clears the tag fields. The timeout is stopped before
 * the fields are replaced.
 */
final class ShowTrackInfoRunnable
implements Runnable
{
	final private Audio553180	outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio553180 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.dismissTrackInfo();
		
		outer.stopTrackInfoTimeout();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	    		
		outer.showTrackInfoMessage();
			
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
