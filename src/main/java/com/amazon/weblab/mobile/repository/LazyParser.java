/*
 * Reads a JSON backup file fully into a byte array and extracts values by searching bytes rather
 * than building a JSON tree. parse first pulls the app version, session id and marketplace id,
 * then scans the treatment assignments array and records, for each weblab name, the byte range of
 * its object in mNodeIndexes. Each weblab then gets a LazyTreatmentAssignment that shares the
 * single Inflator, which reads boolean, long or string properties from the cached bytes only when
 * asked. parse must run before any Inflator call, because the Inflator depends on mMemoryCache and
 * mNodeIndexes set there.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.LazyTreatmentAssignment;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class LazyParser {

    /**
     * Maps a weblab name to {index just after its '{', index of the next '}' after its name
     * value}; a repeated name keeps only the last range found.
     */
    public Map<String, int[]> mNodeIndexes;
    public Inflator mInflator = new Inflator();
    /**
     * Whole file contents; every index stored in mNodeIndexes points into this array.
     */
    public byte[] mMemoryCache;
    public Map<String, TreatmentAssignment> mTreatmentAssignments = new HashMap<>();
    public String mAppVersion;
    public String mSessionId;
    public String mMarketplaceId;
    public BytesUtils mUtils = new BytesUtils();


    public LazyParser(String interceptor) {
    }

    public void parse(File file) throws IOException, JSONException {
        FileInputStream fileInputStream = null;

        try {
            //read the file in full as bytes
            mMemoryCache = new byte[(int) file.length()];
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(mMemoryCache);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

        //parse session info
        mAppVersion = mUtils.getStringValue(mMemoryCache, LazyJSONKeys.APP_VERSION, 0); //TODO: restrict search range to check if these keys are directly inside the stored object
        mSessionId = mUtils.getStringValue(mMemoryCache, LazyJSONKeys.SESSION_ID, 0);
        mMarketplaceId = mUtils.getStringValue(mMemoryCache, LazyJSONKeys.MARKETPLACE_ID, 0);

        // If the serialized string is valid, look for the beginning of the array of
        // weblab assignments
        mNodeIndexes = new HashMap<String, int[]>();
        // The key is searched from byte zero, and the returned end position is where the search
        // for the array's '[' starts.
        int startIndex = mUtils.findEndPositionOfString(mMemoryCache, LazyJSONKeys.TREATMENT_ASSIGNMENTS, 0);

        if (startIndex == -1) {
            throw new JSONException("Cannot find treatment_assignments key");
        }

        startIndex = mUtils.findNextDelimiter(mMemoryCache, LazyJSONKeys.LEFT_BRACKET, startIndex);

        if (startIndex == -1) {
            throw new JSONException("Cannot find left bracket '[' for the treatment assignment array");
        }

        // Steps past the '[' so the loop scans only the inside of the array.
        startIndex++;

        // The first ']' after the '[' bounds the loop, so only objects that start before it are
        // recorded.
        int endArrayIndex = mUtils.findNextDelimiter(mMemoryCache, LazyJSONKeys.RIGHT_BRACKET, startIndex);

        if (endArrayIndex == -1) {
            throw new JSONException("Cannot find right bracket ']' for the treatment assignment array");
        }

        // Each pass finds the next '{', reads the weblab string after it, finds the next '}' after
        // that value and resumes from there; for example, '{' at byte 40 and '}' at byte 120 store
        // the range {41, 120}.
        while (startIndex < endArrayIndex) {
            final int indexOfopenCurlyBrackets = mUtils.findNextDelimiter(mMemoryCache, LazyJSONKeys.LEFT_CURLY_BRACKET, startIndex);

            if (indexOfopenCurlyBrackets == -1) {
                break;
            }

            startIndex = indexOfopenCurlyBrackets + 1;

            final int[] rangeOfValue = mUtils.getRangeOfStringValue(mMemoryCache, LazyJSONKeys.WEBLAB, startIndex, mMemoryCache.length - 1);

            final String weblabName = mUtils.getStringFromRange(mMemoryCache, rangeOfValue);

            // Resuming after the name value means a '}' inside the weblab name is not mistaken for
            // the end of the object.
            startIndex = rangeOfValue[1];

            final int indexOfClosingCurlyBrackets = mUtils.findNextDelimiter(mMemoryCache, LazyJSONKeys.RIGHT_CURLY_BRACKET, startIndex);

            mNodeIndexes.put(weblabName, new int[] {indexOfopenCurlyBrackets + 1, indexOfClosingCurlyBrackets});

            startIndex = indexOfClosingCurlyBrackets;
        }

        //Lazy load the treatments
        for (Map.Entry<String, int[]> nodeIndex : mNodeIndexes.entrySet()) {
            final TreatmentAssignment entry = new LazyTreatmentAssignment(nodeIndex.getKey(), mInflator);

            mTreatmentAssignments.put(nodeIndex.getKey(), entry);
        }
    }

    /**
     * Non-static inner class, so its getters read the enclosing parser's cache and node indexes.
     */
    public class Inflator {
        public boolean getBool(String weblab, byte[] property) throws JSONException {
            if (!mNodeIndexes.containsKey(weblab)) {
                throw new JSONException("Property not found");
            }
            final int[] indexesOfweblab = mNodeIndexes.get(weblab);
            final int nodeStart = indexesOfweblab[0];

            if (property == null || mUtils.isOutOfBounds(mMemoryCache, nodeStart)) {
                throw new JSONException("Property not found");
            }

            // The search starts at the node's first byte but may run to the end of the whole
            // cache, not just to the node's closing brace.
            final int index = mUtils.findEndPositionOfString(mMemoryCache, property, nodeStart, mMemoryCache.length - 1);

            if (index == -1) {
                throw new JSONException("Property not found");
            }

            // Starts after index because index should always point to the end
            // of the property name and index + 1 points to the colon.
            final int startIdx = index + 2;

            if (mUtils.isOutOfBounds(mMemoryCache, startIdx)) {
                throw new JSONException("Value not found");
            }

            // The byte right after the colon must be the true or false prefix itself, so any space
            // after the colon ends in "Value not found".
            final boolean isTrueValue = mMemoryCache[startIdx] == LazyJSONKeys.TRUE_PREFIX;

            if (!isTrueValue && mMemoryCache[startIdx] != LazyJSONKeys.FALSE_PREFIX) {
                throw new JSONException("Value not found");
            }

            return isTrueValue;
        }

        public long getLong(String weblab, byte[] property) throws JSONException {
            if (!mNodeIndexes.containsKey(weblab)) {
                throw new JSONException("Property not found");
            }
            final int[] indexesOfweblab = mNodeIndexes.get(weblab);
            final int nodeStart = indexesOfweblab[0];

            if (property == null || mUtils.isOutOfBounds(mMemoryCache, nodeStart)) {
                throw new JSONException("Property not found");
            }

            final int index = mUtils.findEndPositionOfString(mMemoryCache, property, nodeStart, mMemoryCache.length - 1);

            if (index == -1) {
                throw new JSONException("Property not found");
            }

            // Starts after index because index should always point to the end
            // of the property name and index + 1 points to the colon.
            final int startIdx = index + 2;
            int endIdx = -1;

            if (!mUtils.isOutOfBounds(mMemoryCache, startIdx)) {
                // Seek until out-of-bounds index or a non-numeric character.
                int iter = startIdx;

                // If the first byte is not a digit, the loop never advances and endIdx becomes
                // startIdx - 1.
                while (iter <= mMemoryCache.length - 1 &&
                        mMemoryCache[iter] >= LazyJSONKeys.ZERO &&
                        mMemoryCache[iter] <= LazyJSONKeys.NINE) {
                    ++iter; // Move forward as long as the bytes are digits.
                }

                endIdx = iter - 1;
            }

            if (mUtils.isOutOfBounds(mMemoryCache, startIdx, endIdx)) {
                throw new JSONException("Value not found");
            }

            long sum = 0;

            if (!mUtils.isOutOfBounds(mMemoryCache, startIdx, endIdx)) {
                // Convert the given byte[] to long. Note that the boundaries have already been
                // checked at this point.
                for (int iter = startIdx; iter <= endIdx; ++iter) {

                    // Each digit is weighted by its distance from the last digit: the bytes "305"
                    // give 3*100 + 0*10 + 5*1 = 305, with the double product narrowed back by the
                    // compound assignment.
                    sum += Character.digit(mMemoryCache[iter], 10) * Math.pow(10, endIdx - iter);
                }
            }

            return sum;
        }

        public String getString(String weblab, byte[] property) throws JSONException {
            if (!mNodeIndexes.containsKey(weblab)) {
                // Unlike getBool and getLong, an unknown weblab yields null here instead of an
                // exception.
                return null;
            }

            final int[] indexesOfweblab = mNodeIndexes.get(weblab);
            // This lookup is limited to the node's recorded start and end, unlike the other two
            // getters.
            final int[] rangeOfValue = mUtils.getRangeOfStringValue(mMemoryCache, property, indexesOfweblab[0], indexesOfweblab[1]);

            return mUtils.getStringFromRange(mMemoryCache, rangeOfValue);
        }
    }
}
