/*
 * Holds the cue point list of a vended asset and reads it from JSON. Its single assets field is an
 * Optional ImmutableList of CuepointAsset, absent when the key is missing or JSON null. Parser
 * mirrors VendedAssetMetadata.Parser: the streaming path needs the parser on START_OBJECT, the
 * tree path needs an object node, and both hand the assets array to a ListParser built around
 * CuepointAsset.Parser. A contract failure on a field is reported, and parsing continues instead
 * of aborting.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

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

/**
 * Value object that VendedAssetMetadata nests under its cuepoints key; its state is fixed at
 * construction.
 */
public class VendedCuepointsAssetMetadata {
    
    /**
     * Segmented cuepoints for the video assets.
     */
    public final Optional<ImmutableList<CuepointAsset>> assets;
    
    /**
     * Construct an instance of the class from the {@link Builder}
     */
    private VendedCuepointsAssetMetadata(Builder builder) {
        // Absent means the key was missing or JSON null; when present it holds whatever list the
        // list parser returned.
        this.assets = Optional.fromNullable(builder.assets);
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean equals(Object _obj) {
        if (_obj == this) {
            return true;
        }
        if (!(_obj instanceof VendedCuepointsAssetMetadata)) {
            return false;
        }
        final VendedCuepointsAssetMetadata o = (VendedCuepointsAssetMetadata) _obj;
        // Compares the Optionals, so two absent lists are equal and two present lists are compared
        // through their own equals.
        return 
          Objects.equal(assets, o.assets);
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public int hashCode() {
        // Hashes the one field through the same array helper the larger class uses, which keeps
        // hashCode consistent with equals.
        return Arrays.hashCode(
             new Object[] {
             assets         });
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper _helper = MoreObjects.toStringHelper(this);
        _helper.add("assets", assets);
        return _helper.toString();
    }
    
    /**
     * A builder for objects of type {@link VendedCuepointsAssetMetadata }
     */
    public static class Builder  {
        
        /**
         * Left null unless the assets key is read with a non-null value; the constructor turns
         * null into absent.
         */
        public ImmutableList<CuepointAsset> assets;
        
        /**
         * Default constructor
         */
        public Builder() { }
    }
    
    public static class Parser
        extends JacksonJsonParserBase<VendedCuepointsAssetMetadata>
    {
        
        /**
         * Reads the assets array element by element with a CuepointAsset parser.
         */
        private final ListParser<CuepointAsset> mVendedCuepointAssetsParser;
        
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // Built once per Parser, sharing this parser's ObjectMapper, and reused by every parse
            // call.
            mVendedCuepointAssetsParser = ListParser.newParser(new CuepointAsset.Parser(objectMapper));
        }

        @Override
        public VendedCuepointsAssetMetadata parse(JsonParser jsonParser)
        throws IOException, JsonParseException, JsonContractException {
            // The trace span is closed in finally, so it ends even when parsing throws.
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _trace = _proxy.beginTrace("VendedCuepointsAssetMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                _proxy.endTrace(_trace);
            }
        }

        @Override
        public VendedCuepointsAssetMetadata parse(JsonNode jsonNode)
        throws IOException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object _trace = _proxy.beginTrace("VendedCuepointsAssetMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                _proxy.endTrace(_trace);
            }
        }

        private VendedCuepointsAssetMetadata parseInternal(final JsonParser _jsonParser)
        throws IOException, JsonParseException, JsonContractException {
            Builder _builder = new Builder();
            // The caller must leave the parser on START_OBJECT; VendedAssetMetadata.Parser does
            // this by advancing onto the cuepoints value before the call.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, _jsonParser.getCurrentToken(), _jsonParser);

            while(true) {
                final JsonToken _token = _jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(_token)) {
                    break;
                }
                if (_token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String _currentName = _jsonParser.getCurrentName();
                _jsonParser.nextToken();
                final JsonToken _valueToken = _jsonParser.getCurrentToken();
            
                try {
                    switch(_currentName) {
                        case "assets":
                            // An explicit JSON null stores null, which clears any earlier assets
                            // value from a repeated key.
                            if (_valueToken != JsonToken.VALUE_NULL) {
                                final ImmutableList<CuepointAsset> _vendedCuepointAssetsListValue = mVendedCuepointAssetsParser.parse(_jsonParser);
                                _builder.assets = _vendedCuepointAssetsListValue;
                            } else {
                                _builder.assets = null;
                            }
                            break;
                        default:
                            // Skips an unknown key's nested object or array in full so its inner
                            // keys are not read as keys of this object.
                            _jsonParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; assets keeps its previous builder
                    // value and the loop reads on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, _currentName + " failed to parse when parsing VendedCuepointsAssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new VendedCuepointsAssetMetadata(_builder);
        }                
        

        //region Tree Parsing specific
            
        private VendedCuepointsAssetMetadata parseInternal(final JsonNode _objectNode)
        throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(_objectNode, "VendedCuepointsAssetMetadata");
            Builder _builder = new Builder();

            Iterator<String> _fieldIter = _objectNode.fieldNames();
            while (_fieldIter.hasNext()) {
                final String _currentName = _fieldIter.next();
                final JsonNode _fieldNode = _objectNode.get(_currentName);

                try {
                    switch(_currentName) {
                        case "assets":
                            final ImmutableList<CuepointAsset> _assets_fieldValue;
                            // A JSON null node leaves assets null, the same result as a missing
                            // key.
                            if (!_fieldNode.isNull()) {
                                final ImmutableList<CuepointAsset> _vendedCuepointAssetsListValue = mVendedCuepointAssetsParser.parse(_fieldNode);
                                _assets_fieldValue = _vendedCuepointAssetsListValue;
                            } else {
                                _assets_fieldValue = null;
                            }
                            _builder.assets = _assets_fieldValue;
                            break;
                        // Tree reading consumes nothing, so unknown keys are simply ignored.
                        default:
                            
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, _currentName + " failed to parse when parsing VendedCuepointsAssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new VendedCuepointsAssetMetadata(_builder);
        }
        
        //endregion
    }
}
