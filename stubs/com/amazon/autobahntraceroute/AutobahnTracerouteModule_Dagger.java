// Stand-in for the network traceroute library (com.amazon.autobahntraceroute), a native library
// no registry serves.
package com.amazon.autobahntraceroute;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;

import java.util.Collections;
import java.util.List;

/** Provides the traceroute native library to the media system. */
public class AutobahnTracerouteModule_Dagger {
    public LoadableNativeLibraryBase provideAutobahnTracerouteNativeLibrary() {
        return new LoadableNativeLibraryBase() {
            @Override
            public List<String> getLibraryNames() {
                return Collections.singletonList("autobahntraceroute");
            }
        };
    }
}
