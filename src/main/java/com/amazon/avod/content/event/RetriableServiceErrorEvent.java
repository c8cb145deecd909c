/*
 * Retriable error event that adds a generic message and a specific message to the content,
 * session, exception, URL, URI and headers passed to ContentEventErrorBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;

public class RetriableServiceErrorEvent extends ContentEventErrorBase {
    public final String mGenericMessage;
    public final String mSpecificMessage;
    
    public RetriableServiceErrorEvent(final PlayableContent content,
                                      final ContentSessionType sessionType,
                                      final ContentException error,
                                      final ContentUrl url,
                                      final SmoothStreamingURI sSURI,
                                      final Map<String, List<String>> httpHeaders,
                                      final String genericMessage,
                                      final String specificMessage) {
        // Unlike most sibling events, this constructor runs no null checks of its own before
        // calling the base.
        super(content, sessionType, error, url, sSURI, httpHeaders);
        
        // Both messages are stored as given and may be null.
        mGenericMessage = genericMessage;
        mSpecificMessage = specificMessage;
    }
    
    @Override
    public boolean isRetriable() {
        return true;
    }
}
