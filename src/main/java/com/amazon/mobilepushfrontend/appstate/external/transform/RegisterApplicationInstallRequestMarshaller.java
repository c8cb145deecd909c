/*
 * Builds the body of a RegisterApplicationInstall call by turning a request object into nested
 * StructureValue maps keyed by wire field names, all under a ClientRequest tagged with the
 * operation name. A null request produces a request whose body has no keys. A null nested object
 * (applicationInformation, pushInformation, deviceUniqueId) leaves its key out entirely. A null
 * leaf string is still sent, as an explicit NullValue. The keys ubid, associateTag and appMetaData
 * are sent as NullValue whatever the input holds.
 */
package com.amazon.mobilepushfrontend.appstate.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.CoralAndroidClient.Model.NullValue;
import com.amazon.CoralAndroidClient.Model.StringValue;
import com.amazon.CoralAndroidClient.Model.StructureValue;
import com.amazon.KiangService.ApplicationInformation;
import com.amazon.KiangService.DeviceUniqueID;
import com.amazon.KiangService.PushInformation;
import com.amazon.mobilepushfrontendappstateexternal.RegisterApplicationInstallRequest;

public class RegisterApplicationInstallRequestMarshaller implements Marshaller<RegisterApplicationInstallRequest> {
/**
 * Creates the request and its empty body first, then fills the body in place and returns the same
 * request; the operation string is the fully qualified name the service dispatches on.
 */
public ClientRequest marshal(final RegisterApplicationInstallRequest arg) {
      StructureValue body = new StructureValue();
      ClientRequest request = new ClientRequest("com.amazon.mobilepushfrontendappstateexternal.MobilePushFrontendExternalAppStateService.RegisterApplicationInstall", body);
      // With no argument the method stops here, so the caller gets a request for the right
      // operation whose body map has no entries.
      if (arg == null) return request;

      // A null applicationInformation adds no key at all, which differs from a leaf field that is
      // null and is written as NullValue.
      if (arg.applicationInformation != null) {
        StructureValue value = new StructureValue();
        body.mMap.put("applicationInformation", value);
        ApplicationInformation applicationInformation_wrapper = arg.applicationInformation;
        if (applicationInformation_wrapper != null) {
            DeviceUniqueID deviceUniqueId_wrapper = applicationInformation_wrapper.deviceUniqueId;
            // The deviceUniqueId sub-structure follows the nested-object rule: when it is null, no
            // "deviceUniqueId" key appears in applicationInformation.
            if (deviceUniqueId_wrapper != null) {
                StructureValue value_2 = new StructureValue();
                value.mMap.put("deviceUniqueId", value_2);
                // Each leaf writes either a StringValue or a NullValue, so the key is always
                // present; for example value "abc" with a null type gives {"value": StringValue
                // "abc", "type": NullValue}.
                if (deviceUniqueId_wrapper.value != null) {
                    StringValue stringValue_3 = new StringValue(deviceUniqueId_wrapper.value);
                    value_2.mMap.put("value", stringValue_3);
                } else {
                    NullValue nullValue_4 = new NullValue();
                    value_2.mMap.put("value", nullValue_4);
                }
                if (deviceUniqueId_wrapper.type != null) {
                    StringValue stringValue_5 = new StringValue(deviceUniqueId_wrapper.type);
                    value_2.mMap.put("type", stringValue_5);
                } else {
                    NullValue nullValue_6 = new NullValue();
                    value_2.mMap.put("type", nullValue_6);
                }
            }
            if (applicationInformation_wrapper.applicationVersion != null) {
                StringValue stringValue_7 = new StringValue(applicationInformation_wrapper.applicationVersion);
                value.mMap.put("applicationVersion", stringValue_7);
            } else {
                NullValue nullValue_8 = new NullValue();
                value.mMap.put("applicationVersion", nullValue_8);
            }
            if (applicationInformation_wrapper.osVersion != null) {
                StringValue stringValue_9 = new StringValue(applicationInformation_wrapper.osVersion);
                value.mMap.put("osVersion", stringValue_9);
            } else {
                NullValue nullValue_10 = new NullValue();
                value.mMap.put("osVersion", nullValue_10);
            }
            if (applicationInformation_wrapper.applicationIdentifier != null) {
                StringValue stringValue_11 = new StringValue(applicationInformation_wrapper.applicationIdentifier);
                value.mMap.put("applicationIdentifier", stringValue_11);
            } else {
                NullValue nullValue_12 = new NullValue();
                value.mMap.put("applicationIdentifier", nullValue_12);
            }
            // No field of the input is read for ubid, so every marshalled applicationInformation
            // carries ubid as NullValue.
            NullValue nullValue_13 = new NullValue();
            value.mMap.put("ubid", nullValue_13);
            if (applicationInformation_wrapper.osIdentifier != null) {
                StringValue stringValue_14 = new StringValue(applicationInformation_wrapper.osIdentifier);
                value.mMap.put("osIdentifier", stringValue_14);
            } else {
                NullValue nullValue_15 = new NullValue();
                value.mMap.put("osIdentifier", nullValue_15);
            }
            // associateTag is likewise always sent as NullValue, independent of the input object.
            NullValue nullValue_16 = new NullValue();
            value.mMap.put("associateTag", nullValue_16);
            if (applicationInformation_wrapper.hardwareIdentifier != null) {
                StringValue stringValue_17 = new StringValue(applicationInformation_wrapper.hardwareIdentifier);
                value.mMap.put("hardwareIdentifier", stringValue_17);
            } else {
                NullValue nullValue_18 = new NullValue();
                value.mMap.put("hardwareIdentifier", nullValue_18);
            }
            // appMetaData is the third key always sent as NullValue; it is the last entry added to
            // applicationInformation.
            NullValue nullValue_19 = new NullValue();
            value.mMap.put("appMetaData", nullValue_19);
        }
      }
      // pushInformation uses the same rule as applicationInformation: no key when null, otherwise
      // a sub-structure with all three string keys present.
      if (arg.pushInformation != null) {
        StructureValue value = new StructureValue();
        body.mMap.put("pushInformation", value);
        PushInformation pushInformation_wrapper = arg.pushInformation;
        if (pushInformation_wrapper != null) {
            // providerKey, provider and secret each map to a StringValue when set and to NullValue
            // when null, so the sub-structure always holds exactly these three keys.
            if (pushInformation_wrapper.providerKey != null) {
                StringValue stringValue_20 = new StringValue(pushInformation_wrapper.providerKey);
                value.mMap.put("providerKey", stringValue_20);
            } else {
                NullValue nullValue_21 = new NullValue();
                value.mMap.put("providerKey", nullValue_21);
            }
            if (pushInformation_wrapper.provider != null) {
                StringValue stringValue_22 = new StringValue(pushInformation_wrapper.provider);
                value.mMap.put("provider", stringValue_22);
            } else {
                NullValue nullValue_23 = new NullValue();
                value.mMap.put("provider", nullValue_23);
            }
            if (pushInformation_wrapper.secret != null) {
                StringValue stringValue_24 = new StringValue(pushInformation_wrapper.secret);
                value.mMap.put("secret", stringValue_24);
            } else {
                NullValue nullValue_25 = new NullValue();
                value.mMap.put("secret", nullValue_25);
            }
        }
      }
return request;
  }
}
