package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the origin status of the LiveContentUrl.
 * After downloads, {@link #updateOriginStatus} should be called with the {@link DownloadStatistics} of the request,
 * which updates the internal state on the status of origins. 
 */
public class LiveOriginStatusManager {
	
	/** 
	 * The latest origin status map. Key is an origin, value is a JSON object describing that origin, like:
	 * 
	 * {
	 * 	"origin_1":{
	 *    "currentStatus":"UP"
	 *  },
	 *  "origin_2":{
	 *  	...
	 *  }
	 * }
	 */
	public AtomicReference<JSONObject> mOriginStatusJSONObject;
	
	/**
	 * Constructor which initializes the origin status holder.
	 */
	public LiveOriginStatusManager()
	{
		// Starts with no map, so getBlacklistedOrigins returns an empty list until the first
		// response with a parsable status header arrives.
		mOriginStatusJSONObject = new AtomicReference<JSONObject>();
	}
	
	/**
	 * Gets list of blacklisted origins.
	 * 
	 * Blacklisted origins are those whose current status in the origin map is "down".
	 * If we dont have origin map yet, this will return an empty list.
	 * 
	 * @return list of blacklisted origins.
	 */
	public List<String> getBlacklistedOrigins()
	{
		final List<String> blacklistedOrigins = new ArrayList<String>();
		final JSONObject originMap = mOriginStatusJSONObject.get();
		
		if(originMap == null)
		{
			return blacklistedOrigins;
		}
		
		for(final Iterator<String> it = originMap.keys(); it.hasNext();)
		{
			final String origin = it.next();
			
			try
			{
				// An entry whose cast gives null is skipped, so one odd value does not stop the
				// other origins from being checked.
				final JSONObject originStatus = CastUtils.castTo(originMap.get(origin), JSONObject.class);
				
				if(originStatus == null)
				{
					continue;
				}
				
				// optString gives an empty string when currentStatus is missing, so such an origin
				// never counts as down. The match ignores case, so "DOWN" and "down" both count.
				if("down".equalsIgnoreCase(originStatus.optString("currentStatus")))
				{
					blacklistedOrigins.add(origin);
				}
			}
			catch(JSONException e)
			{
				// Only this entry is lost. The loop goes on with the remaining origins.
				DLog.exceptionf(e, "Threw JSONException while trying to parse origin status: " + originMap);
			}
		}
		
		return blacklistedOrigins;
	}
	
	/**
	 * Updates origins status.
	 * 
	 * Here we check if the response headers contain a Json object representing the origin map.
	 * If not, ie, http response does not contain any http headers or http response does not contain origin map, 
	 * then we just return without updating the status of current Json object.
	 * 
	 * If the header is available, we parse the Json map and update the origin Json accordingly.
	 */
	public void updateOriginStatus(final DownloadStatistics downloadStatistics) {
		
		Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
		
		JSONObject originMap = null;
		
		// No headers, meaning connection was not established or HTTP response did not return any headers, nothing to do
		final Map<String, List<String>> responseHeaders = downloadStatistics.mUnformattedHeaders;
		if(responseHeaders != null)
		{
			final List<String> originMapStringList = responseHeaders.get("x-amz-live-playback-stream-status");
			if(originMapStringList != null && !originMapStringList.isEmpty())
			{
				try 
				{
					// Only the first value of the header is parsed. Any repeated values are
					// ignored.
					originMap = new JSONObject(originMapStringList.get(0));
				} 
				catch (JSONException e)
				{
					DLog.exceptionf(e, "Cannot parse origin map : " + originMapStringList.get(0));
				}
			}
		}
		
		// if origin status missing, dont update anything
		if(originMap != null)
		{
			// The whole map is replaced, not merged, so an origin missing from the newest header
			// no longer counts as down. A missing or unparsable header leaves the previous map in
			// place.
			mOriginStatusJSONObject.getAndSet(originMap);
		}
	}
	
}
