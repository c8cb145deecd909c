/*
 * Builds the body of an UpdateApplicationInstall call as a map of wire keys under a ClientRequest
 * named for that operation. The top-level scalars (marketplaceId, applicationInstallId, localeId,
 * osNotificationState and sequenceNumber) always appear, with NullValue standing in when a field
 * is null. The two nested objects, pushInformation and applicationInformation, are left out when
 * null. When present, they are filled with the same keys and null rules as in the register
 * marshaller, including ubid, associateTag and appMetaData always being NullValue. A null request
 * yields a request with an empty body.
 */
package com.amazon.mobilepushfrontend.appstate.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.CoralAndroidClient.Model.IntegerValue;
import com.amazon.CoralAndroidClient.Model.NullValue;
import com.amazon.CoralAndroidClient.Model.StringValue;
import com.amazon.CoralAndroidClient.Model.StructureValue;
import com.amazon.KiangService.ApplicationInformation;
import com.amazon.KiangService.DeviceUniqueID;
import com.amazon.KiangService.PushInformation;
import com.amazon.mobilepushfrontendappstateexternal.UpdateApplicationInstallRequest;

public class UpdateApplicationInstallRequestMarshaller implements Marshaller<UpdateApplicationInstallRequest> {
/**
 * Creates the request around an empty body, returns early for a null argument, then adds keys in a
 * fixed order and returns the same request object.
 */
public ClientRequest marshal(final UpdateApplicationInstallRequest arg) {
      StructureValue body = new StructureValue();
      ClientRequest request = new ClientRequest("com.amazon.mobilepushfrontendappstateexternal.MobilePushFrontendExternalAppStateService.UpdateApplicationInstall", body);
      // A null argument gives a request for the update operation with no body entries, not even
      // the always-present scalar keys.
      if (arg == null) return request;

      // Top-level strings are written as StringValue when set and NullValue otherwise, so the key
      // is sent either way.
      if (arg.marketplaceId != null) {
        StringValue value = new StringValue(arg.marketplaceId);
        body.mMap.put("marketplaceId", value);
      } else {
        NullValue value = new NullValue();
        body.mMap.put("marketplaceId", value);
      }
      if (arg.applicationInstallId != null) {
        StringValue value = new StringValue(arg.applicationInstallId);
        body.mMap.put("applicationInstallId", value);
      } else {
        NullValue value = new NullValue();
        body.mMap.put("applicationInstallId", value);
      }
      // pushInformation is omitted when null; when set, its providerKey, provider and secret keys
      // are all written, each as StringValue or NullValue.
      if (arg.pushInformation != null) {
        StructureValue value = new StructureValue();
        body.mMap.put("pushInformation", value);
        PushInformation pushInformation_wrapper = arg.pushInformation;
        if (pushInformation_wrapper != null) {
            if (pushInformation_wrapper.providerKey != null) {
                StringValue stringValue_25 = new StringValue(pushInformation_wrapper.providerKey);
                value.mMap.put("providerKey", stringValue_25);
            } else {
                NullValue nullValue_26 = new NullValue();
                value.mMap.put("providerKey", nullValue_26);
            }
            if (pushInformation_wrapper.provider != null) {
                StringValue stringValue_27 = new StringValue(pushInformation_wrapper.provider);
                value.mMap.put("provider", stringValue_27);
            } else {
                NullValue nullValue_28 = new NullValue();
                value.mMap.put("provider", nullValue_28);
            }
            if (pushInformation_wrapper.secret != null) {
                StringValue stringValue_29 = new StringValue(pushInformation_wrapper.secret);
                value.mMap.put("secret", stringValue_29);
            } else {
                NullValue nullValue_30 = new NullValue();
                value.mMap.put("secret", nullValue_30);
            }
        }
      }
      if (arg.localeId != null) {
        StringValue value = new StringValue(arg.localeId);
        body.mMap.put("localeId", value);
      } else {
        NullValue value = new NullValue();
        body.mMap.put("localeId", value);
      }
      // applicationInformation is omitted when null; when set, it gets the same keys as the
      // register call's applicationInformation, so both operations send one shape.
      if (arg.applicationInformation != null) {
        StructureValue value = new StructureValue();
        body.mMap.put("applicationInformation", value);
        ApplicationInformation applicationInformation_wrapper = arg.applicationInformation;
        if (applicationInformation_wrapper != null) {
            DeviceUniqueID deviceUniqueId_wrapper = applicationInformation_wrapper.deviceUniqueId;
            // A null deviceUniqueId leaves out the "deviceUniqueId" key, while its inner value and
            // type fall back to NullValue when null.
            if (deviceUniqueId_wrapper != null) {
                StructureValue value_2 = new StructureValue();
                value.mMap.put("deviceUniqueId", value_2);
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
            // ubid is sent as NullValue regardless of the input; no field of
            // applicationInformation feeds it.
            NullValue nullValue_13 = new NullValue();
            value.mMap.put("ubid", nullValue_13);
            if (applicationInformation_wrapper.osIdentifier != null) {
                StringValue stringValue_14 = new StringValue(applicationInformation_wrapper.osIdentifier);
                value.mMap.put("osIdentifier", stringValue_14);
            } else {
                NullValue nullValue_15 = new NullValue();
                value.mMap.put("osIdentifier", nullValue_15);
            }
            // associateTag is also always NullValue, with nothing read from the input.
            NullValue nullValue_16 = new NullValue();
            value.mMap.put("associateTag", nullValue_16);
            if (applicationInformation_wrapper.hardwareIdentifier != null) {
                StringValue stringValue_17 = new StringValue(applicationInformation_wrapper.hardwareIdentifier);
                value.mMap.put("hardwareIdentifier", stringValue_17);
            } else {
                NullValue nullValue_18 = new NullValue();
                value.mMap.put("hardwareIdentifier", nullValue_18);
            }
            // appMetaData closes the applicationInformation structure and is always NullValue.
            NullValue nullValue_19 = new NullValue();
            value.mMap.put("appMetaData", nullValue_19);
        }
      }
      // osNotificationState is passed through as a plain string; its content is not checked here.
      if (arg.osNotificationState != null) {
        StringValue value = new StringValue(arg.osNotificationState);
        body.mMap.put("osNotificationState", value);
      } else {
        NullValue value = new NullValue();
        body.mMap.put("osNotificationState", value);
      }
      // The null check comes before intValue(), so a missing sequenceNumber is sent as NullValue
      // instead of being unboxed; a set value of 7 becomes IntegerValue 7.
      if (arg.sequenceNumber != null) {
        IntegerValue value = new IntegerValue(arg.sequenceNumber.intValue());
        body.mMap.put("sequenceNumber", value);
      } else {
        NullValue value = new NullValue();
        body.mMap.put("sequenceNumber", value);
      }
// The returned request now holds every key added above, with sequenceNumber as the last one.
return request;
  }
}
