/*
 * When tags load, closes dialog 3 and clears the pending fetch. It then fills the outer activity's
 * track info fields from the item and the tags, using blank strings when no tags came back, and
 * shows dialog 2 scrolled to the top.
 */
package com.cytetix.djremixoffline;

final class TrackTagsCallback 
implements TagsCallback
{
	final private Audio553180	outer;
	final AudioItem item;
	
	TrackTagsCallback(Audio553180 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTagsLoaded(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";			
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	    		
		outer.showingTrackInfo = true;
		
		outer.trackInfoScrollY = 0;
		
		outer.showDialog(2);
	}
}
