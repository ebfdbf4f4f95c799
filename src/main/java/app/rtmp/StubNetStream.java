/*
 * Placeholder stream whose methods do nothing. Queries return 0 or null, getInfo returns a fresh
 * empty Info, and play and publish return true at once.
 */
package app.rtmp;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.IVideo;

public class StubNetStream extends StreamInfoHolder {
	public INetStream.Info getInfo()
	{
		return new INetStream.Info();
	}
	
	public double currentFPS()
	{
		return 0;
	}
	
	public ICamera getCamera()
	{
		return null;
	}
	public IMicrophone getMicrophone()
	{
		return null;
	}
	/**
	 * Returns null rather than an IVideo, so callers must check before using the result.
	 */
	public IVideo getVideo()
	{
		return null;
	}
	
	public void attachAudio(IMicrophone microphone)
	{
	}
	
	public void attachCamera(ICamera camera, int bestEffortDeinterlacingMode)
	{
		
	}
	
	public double bufferLength()
	{
		return 0;
	}
	
	public int bufferSize()
	{
		return 0;
	}


	public long bytesLoaded()
	{
		return 0;
	}

	public long bytesTotal()
	{
		return 0;
	}
	
	public int clearBuffer()
	{
		return 0;
	}
	
	public double liveDelay()
	{
		return 0;
	}
	
	public void pause()
	{
	}
	
	/**
	 * Ignores the video and parameters and reports success.
	 */
	public boolean play(IVideo video, Object... parameters)
	{
		return true;
	}
	
	public boolean publish(String publishName, String publishType)
	{
		return true;
	}
	
	
	public void receiveAudio(boolean value)
	{
	}
	
	
	public void receiveVideo(boolean value)
	{
	}
	
	
	public void resume()
	{
	}
	
	
	public void seek(double seconds)
	{
	}
	
	
	public void send(String handlerName, Object... parameters)
	{
	}
	
	
	public void  togglePause()
	{
	}
	
	
	public double time()
	{
		return 0;
	}	
}
