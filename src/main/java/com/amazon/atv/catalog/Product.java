/*
 * Models a catalog entry whose only field is a required asin string, with equality and hashing
 * over that field. A mutable Builder collects the field, and the constructor rejects a null asin.
 * The nested Parser builds a Product either by streaming tokens from a JsonParser or by walking a
 * JsonNode tree, each inside a named trace on the shared ServiceTypesProxy. Both paths pass over
 * keys other than asin, report a failed field and carry on, then check asin before constructing.
 */
package com.amazon.atv.catalog;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Product {

    public final String asin;

    /**
     * Construct a new {@link Product}.
     */
    public Product(final Builder builder) {
        // Throws NullPointerException with this message when the builder's asin was never set or
        // was set to null.
        this.asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Product)) {
            return false;
        }

        Product other = (Product) obj;
        return Objects.equal(this.asin, other.asin);
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array so the hash depends only on asin, matching equals.
        return Arrays.hashCode(new Object[] {
                this.asin
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("asin", this.asin);
        return stringHelper.toString();
    }

	public static class Parser extends JacksonJsonParserBase<Product> {
		private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

		public Parser(ObjectMapper mapper) {
			super(mapper);
		}

		@Override
		public Product parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The finally block ends this trace whether parsing returns or throws.
			Object trace = proxy.beginTrace("Product:Parse");
			try {
				return this.parseInternal(parser);
			} finally {
				proxy.endTrace(trace);
			}
		}

		private Product parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			Product.Builder builder = new Product.Builder();
			// The parser must already sit on START_OBJECT; callers advance to it first.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			JsonToken token;
			while(true) {
				token = parser.nextToken();
				// Once the token is no longer inside the object, the loop stops and asin is
				// checked before building.
				if(!JsonValidator.isInsideObject(token)) {
					JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
					return new Product(builder);
				}

				if(token == JsonToken.FIELD_NAME) {
					String key = parser.getCurrentName();
					// Moves onto the field's value, so nestedToken describes it and the value
					// parser or skipChildren starts there.
					parser.nextToken();
					JsonToken nestedToken = parser.getCurrentToken();

					try {
						byte firstKey = -1;
						// The hashCode switch narrows the key and the equals call confirms it; any
						// other key, even one with the same hash, leaves firstKey at -1.
						switch (key.hashCode()) {
							case 3003607:
								if (key.equals("asin")) {
									firstKey = 0;
								}
								break;
						}

						switch (firstKey) {
							case 0:
								// An explicit JSON null stores null, leaving asin unset for the
								// final check.
								builder.asin = nestedToken == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(parser);
								break;
							default:
								// Skips a whole object or array value so the next token is the
								// next field name; on a scalar value it leaves the parser where it
								// is.
								parser.skipChildren();
						}
					} catch (JsonContractException e) {
						// A contract failure on one field is reported with its key and the loop
						// goes on with the next token, so asin keeps its earlier value.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(key, " failed to parse when parsing Product so we may drop this from the response (if field was required). Will try to continue parsing."));
					}
				}
			}
		}

		@Override
		public Product parse(JsonNode node) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object trace = proxy.beginTrace("Product:ParseTree");
			try {
				return this.parseInternal(node);
			} finally {
				proxy.endTrace(trace);
			}
		}

		private Product parseInternal(JsonNode node) throws IOException, JsonContractException {
			// Unlike the streaming path, nothing needs skipping here, because each field is looked
			// up by name in the tree.
			JsonParsingUtils.throwIfNotObject(node, "Product");
			Product.Builder builder = new Product.Builder();
			Iterator<String> iter = node.fieldNames();

			while(iter.hasNext()) {
				String key = iter.next();
				JsonNode nestedToken = node.get(key);

				try {
					byte fieldIndex = -1;
					switch (key.hashCode()) {
						case 3003607:
							if (key.equals("asin")) {
								fieldIndex = 0;
							}
							break;
					}

					switch (fieldIndex) {
						case 0:
							// Keys other than asin match no case and are ignored.
							builder.asin = nestedToken.isNull() ? null : this.mbasicStringParser.parse(nestedToken);
							break;
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(key, " failed to parse when parsing Product so we may drop this from the response (if field was required). Will try to continue parsing."));
				}
			}
			// asin is checked only after every field has been visited, so a later duplicate asin
			// key overwrites an earlier one.
			JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
			return new Product(builder);
		}
	}

	public static class Builder {

        public String asin;
    }
}
