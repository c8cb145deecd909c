/*
 * Holds an optional list of Prime offers read from JSON, with value-based equals, hashCode and
 * toString. The nested Parser accepts either a Jackson token stream or an already-built JsonNode
 * tree. Both routes fill a mutable Builder and pass it to the constructor, which turns a null
 * field into Optional.absent(). Each list element is handed to PrimeAcquisition.Parser through a
 * ListParser. A field that throws JsonContractException is reported through the ServiceTypesProxy
 * singleton and left unset, so one bad field does not fail the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class PrimeAcquisitions {
  /**
   * List of {@link PrimeAcquisition} containing Prime offer information
   */
  public final Optional<ImmutableList<PrimeAcquisition>> offers;

  public PrimeAcquisitions(final Builder builder) {
    // A missing "offers" key, an explicit JSON null and a failed parse all leave the builder field
    // null, so each of them ends up here as Optional.absent().
    offers = Optional.fromNullable(builder.offers);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof PrimeAcquisitions)) {
      return false;
    }

    final PrimeAcquisitions other = (PrimeAcquisitions) obj;

    // Optional compares its contents, so two instances are equal when both lists are absent or
    // both hold equal lists, element by element and in order.
    return (
        Objects.equal(offers, other.offers)
    );
  }

  @Override
  public int hashCode() {
    // Hashes the same single field that equals compares, so equal objects get equal hash codes.
    return Arrays.hashCode(
        new Object[] {
            offers
        }
    );
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("offers", offers);
    return helper.toString();
  }

  public static class Builder {
    public ImmutableList<PrimeAcquisition> offers;
  }

  public static class Parser extends JacksonJsonParserBase<PrimeAcquisitions> {
    private final ListParser<PrimeAcquisition> mPrimeAcquisitionListParser;

    public Parser(final ObjectMapper objectMapper) {
      super(objectMapper);
      // Built once per Parser and reused on every call; it applies PrimeAcquisition.Parser to each
      // array element.
      mPrimeAcquisitionListParser = ListParser.newParser(
          new PrimeAcquisition.Parser(objectMapper)
      );
    }

    @Override
    public PrimeAcquisitions parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      // The finally block ends the trace even when parseInternal throws; the "Parse" and
      // "ParseTree" labels tell the streaming route from the tree route.
      final Object trace = proxy.beginTrace("PrimeAcquisitions:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Override
    public PrimeAcquisitions parse(final JsonNode root) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
      final Object trace = proxy.beginTrace("PrimeAcquisitions:ParseTree");
      try {
        return parseInternal(root);
      } finally {
        proxy.endTrace(trace);
      }
    }

    private PrimeAcquisitions parseInternal(
      final JsonNode root
    ) throws IOException, JsonContractException {
      
      JsonParsingUtils.throwIfNotObject(root, "PrimeAcquisitions");

      final Builder builder = new Builder();
      
      final Iterator<String> fieldNames = root.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final JsonNode fieldNode = root.get(fieldName);
        
        try {
          // There is no default case, because the tree has already been read in full and unknown
          // keys need no skipping; they are simply ignored.
          switch(fieldName) {
            case "offers":
              builder.offers = fieldNode.isNull() ? null : mPrimeAcquisitionListParser.parse(fieldNode);
              break;
          }
        } catch (final JsonContractException e) {
          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
              e,
              fieldName
                  + " failed to parse when parsing PrimeAcquisitions so we may drop this from the response "
                  + "(if field was required). Will try to continue parsing."
          );
        }
      }
      
      return new PrimeAcquisitions(builder);
    }
    
    private PrimeAcquisitions parseInternal(
        final JsonParser jp
    ) throws IOException, JsonParseException, JsonContractException {
      
      final Builder builder = new Builder();
      // The caller must already have the parser on the object's opening brace.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      
      while (JsonValidator.isInsideObject(jp.nextToken())) {
        if (jp.currentToken() == JsonToken.FIELD_NAME) {
          final String fieldName = jp.getCurrentName();
          // Steps from the field name onto its value, so the value parser starts on the value's
          // first token.
          jp.nextToken();
          final JsonToken jsonToken = jp.getCurrentToken();
          try {
            switch(fieldName) {
              case "offers":
                // If the key appears twice, the later value overwrites the earlier one.
                builder.offers = jsonToken == JsonToken.VALUE_NULL ? null : mPrimeAcquisitionListParser.parse(jp);
                break;

              default:
                // Consumes an unknown object or array value whole; without this, the nested field
                // names would be read as fields of this object.
                jp.skipChildren();
                break;
            }
          } catch (final JsonContractException e) {
            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                e,
                fieldName
                    + " failed to parse when parsing PrimeAcquisitions so we may drop this from the response "
                    + "(if field was required). Will try to continue parsing."
            );
          }
        }
      }
      return new PrimeAcquisitions(builder);
    }
  }
}
