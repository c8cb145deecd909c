/*
 * Writes a DeviceParameters object into a GraphQL input writer. It is used both by
 * DeviceParameters.marshaller() and when ApplicationContextInput nests device parameters.
 */
package com.amazon.imdb.tv.type;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;

public class DeviceParametersMarshaller implements InputFieldMarshaller {

    private final DeviceParameters deviceParameters;
    
    public DeviceParametersMarshaller(DeviceParameters deviceParameters) {
        this.deviceParameters = deviceParameters;
    }

    @Override
    public void marshal(InputFieldWriter writer) throws IOException {
        // The required fields are written unconditionally.
        writer.writeString("deviceMake", deviceParameters.deviceMake);
        writer.writeString("deviceOS", deviceParameters.deviceOS);
        writer.writeString("deviceModel", deviceParameters.deviceModel);
        writer.writeString("appId", deviceParameters.appId);
        // iFA is sent under the key "IFA". Optional fields are written only when defined, so
        // absent values are omitted entirely.
        if (deviceParameters.iFA.defined) {
          writer.writeString("IFA", deviceParameters.iFA.value);
        }
        if (deviceParameters.optOutFlag.defined) {
          writer.writeBoolean("optOutFlag", deviceParameters.optOutFlag.value);
        }
    }
}
