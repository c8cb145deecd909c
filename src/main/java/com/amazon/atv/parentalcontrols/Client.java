/*
 * Holds a client description made of the fields inherited from GenericClient plus an optional
 * clientId, and reads it from JSON. The nested Parser fills a Builder either from a Jackson tree
 * node or from a streaming JsonParser. Both routes wrap the work in a trace span, recognise the
 * same four field names and treat a JSON null as an unset field. Both also report and skip a field
 * whose value fails to parse, and require type before calling build. The constructor is private,
 * so Builder.build is the only way to create a Client.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Representation of a client, with an optional client id on top of the
 * generic client fields.
 */
public class Client extends GenericClient {
    public final Optional<String> clientId;

    /** Constructed via builder */
    private Client(Builder builder) {
        super(builder);
        // A builder left with clientId null yields Optional.absent(), so this field itself is
        // never null.
        this.clientId = Optional.fromNullable(builder.clientId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof Client)) { return false; }

        Client other = (Client)obj;
        // Delegates the inherited fields to GenericClient.equals and adds clientId; the instanceof
        // check above makes a Client unequal to any object that is not a Client when compared from
        // this side.
        return super.equals(obj)
            && Objects.equal(clientId, other.clientId)
        ;
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with clientId so that objects equal under equals produce the same
        // hash.
        return Arrays.hashCode(new Object[]{super.hashCode(), clientId});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("clientId", clientId);
        return builder.toString();
    }
    
    /**
     * builder constructor for Client
     */
    public static class Builder extends GenericClient.Builder {
        /**
         * Stays null when the JSON omits clientId or gives it as null.
         */
        public String clientId;
        
        public Client build() { return new Client(this); }
    }

      /** static Parser class to extract data from a Json Node for this object */
  public static class Parser extends JacksonJsonParserBase<Client> {
    public Parser(final ObjectMapper mapper) {
      super(mapper);
    }
    private final EnumParser<ClientType> mclientTypeParser = new EnumParser<>(ClientType.class);
    private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;
    /**
     * All three string fields share one StringParser instance.
     */
    private final SimpleParsers.StringParser mdeviceIdParser = mclientIdParser;
    private final SimpleParsers.StringParser mdeviceTypeIdParser = mdeviceIdParser;
    

    @Override public Client parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The token from beginTrace must be handed back to endTrace; the finally block closes the
      // span even when parsing throws.
      final Object tc = stp.beginTrace("Client:Parse");
      try {
        return parseInternal(jp);
      } finally {
        stp.endTrace(tc);
      }
    }


    @Override public Client parse(final JsonNode node) throws IOException, JsonContractException {
      ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object tc = stp.beginTrace("Client:ParseTree");
      try {
        return parseInternal(node);
      } finally {
        stp.endTrace(tc);
      }
    }
 

    private Client parseInternal(final JsonNode node) throws IOException, JsonContractException {
      // Rejects input that is not a JSON object before any field is read.
      JsonParsingUtils.throwIfNotObject(node, "Client");

      Client.Builder builder = new Client.Builder();

      final Iterator<String> nodeIter = node.fieldNames();

      while (nodeIter.hasNext()) {
        final String name = nodeIter.next();
        final JsonNode childNode = node.get(name);

        try {
          // Names outside these four cases match nothing and are ignored.
          switch (name) {
            case "clientId":
              builder.clientId = childNode.isNull() ? null : mclientIdParser.parse(childNode);
              break;
            case "deviceId":
              builder.deviceId = childNode.isNull() ? null : mdeviceIdParser.parse(childNode);
              break;
            case "deviceTypeId":
              builder.deviceTypeId = childNode.isNull() ? null : mdeviceTypeIdParser.parse(childNode);
              break;
            case "type":
              builder.type = childNode.isNull() ? null : mclientTypeParser.parse(childNode);
              break;
          } } catch (final JsonContractException e) {
              // A value that breaks its parser's contract is reported and not rethrown, so that
              // field keeps its earlier builder value and parsing moves on to the next name; an
              // unparseable type therefore leaves type null for the check below.
              ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, (name + " failed to parse when parsing Client so we may drop this from the response (if field was required). Will try to continue parsing."));
            }
      }

      // type is the only field checked here; clientId, deviceId and deviceTypeId may reach build
      // as null.
      JsonParsingUtils.checkNotNull(builder.type, this, "type");


      return builder.build();
    }
    private Client parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      Client.Builder builder = new Client.Builder();

      // The caller must have the parser positioned on the object's START_OBJECT token, because the
      // loop advances from there.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

      while (JsonValidator.isInsideObject(jp.nextToken())) {
          // Only field names start work; any other token inside the object is passed over.
          if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
            continue;
          }

          final String fieldName = jp.getCurrentName();

          // Moves to the field's value so that the null test and the field parser both see the
          // value token, not the name.
          jp.nextToken();
          final JsonToken token = jp.getCurrentToken();

          try {
            switch (fieldName) {
              case "clientId":
                // If the same name appears twice, the later value overwrites the earlier one.
                builder.clientId = token == JsonToken.VALUE_NULL ? null : mclientIdParser.parse(jp);
                break;
              case "deviceId":
                builder.deviceId = token == JsonToken.VALUE_NULL ? null : mdeviceIdParser.parse(jp);
                break;
              case "deviceTypeId":
                builder.deviceTypeId = token == JsonToken.VALUE_NULL ? null : mdeviceTypeIdParser.parse(jp);
                break;
              case "type":
                builder.type = token == JsonToken.VALUE_NULL ? null : mclientTypeParser.parse(jp);
                break;
              default:
                // Skips an unknown field's value, including a whole nested object or array, so the
                // next loop step lands on the next field name.
                jp.skipChildren();
            } } catch (final JsonContractException e) {
                  ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, (fieldName + " failed to parse when parsing Client so we may drop this from the response (if field was required). Will try to continue parsing."));
              }
        }

      JsonParsingUtils.checkNotNull(builder.type, this, "type");

      return builder.build();
    }
  }
}
