/*
 * Plays one or more raw resources in sequence through one static android.media.MediaPlayer, so all
 * state is shared. start with ids releases any current player and plays the first id. Each
 * completion then loads the next id by an android.resource URI. The no-argument start, stop, pause
 * and release act only while a player exists.
 */
package com.selrotor.share;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayer implements android.media.MediaPlayer.OnCompletionListener 
{
	static private Context con;
	static private int[] res; 
	static private android.media.MediaPlayer player;
	static private int resIndex = 0;
	static private Boolean loop = false;

    //callback when playing complete for each resource
	@Override
	public void onCompletion(android.media.MediaPlayer mp) 
	{
		// After the last id, resIndex moves past the array and nothing more is played.
		resIndex ++;
		if (resIndex < res.length)
		{
			try
			{
				// reset puts the player back to idle, which setDataSource needs. prepare then runs
				// synchronously before start.
				player.reset();
				Uri uri = Uri.parse("android.resource://" + con.getResources().getResourcePackageName(res[resIndex]) + "/" + res[resIndex]);
				player.setDataSource(con, uri);
				player.prepare();
				player.start();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}	
	}
	
    static public void start(Context context, Boolean lp, int... resid) // looping applies to the first resource only
    {
    	con = context;
    	res = resid; 
    	resIndex = 0;
    	loop = lp;
    	
    	// Any earlier player is stopped and released before it is replaced.
    	if (isMediaPlayerReady()) {player.stop();player.release();}
    	
	    // With no ids passed, res[0] throws ArrayIndexOutOfBoundsException.
	    player = android.media.MediaPlayer.create(context, res[resIndex]);
	    player.setLooping(loop);
	    player.setOnCompletionListener(new MediaPlayer());
	    player.start();
    }
    
    static public void start(Context context, int... resid)
    {
    	MediaPlayer.start(context, false, resid);
    }
    
    static public void start()
    {
       if (isMediaPlayerReady()) player.start();
    }
    
    static public void stop()
    {
       if (isMediaPlayerReady()) player.stop();
    }
    
    static public void pause()
    {
       if (isMediaPlayerReady()) player.pause();
    }
    
    static public void release()
    {    	
       if (isMediaPlayerReady()) 
       {
    	   player.stop();
    	   player.release();
    	   // Clearing the field turns the later calls into no-ops until start is called with ids
    	   // again.
    	   player = null;
       }
    }
    
    static private boolean isMediaPlayerReady()
    {
    	if (player != null) return true;
    	else return false;
    }

}
