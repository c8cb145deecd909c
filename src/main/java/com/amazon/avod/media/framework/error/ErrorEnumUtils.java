package com.amazon.avod.media.framework.error;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class for creating an error map and contains/from error code functions.
 */
public class ErrorEnumUtils {
    
    /**
     * Generic interface that can be used for enums which defines error code, enum name
     * and description. The generic type <code>E<code> is the enum type and needs to implement
     * {@link ErrorEnum}.
     */
    public interface ErrorEnum {
        /**
         * Returns the error code which can be represented either as hex or as integer.
         */
        public int getErrorCode();    
        
        /**
         * Returns an user readable description of the error.
         */
        public String getDescription();
    }
    
    /**
     * Creates a mapping between all known error codes and the enum instance. The key is error code and value
     * is enum. 
     */
    public static <E extends Enum<E> & ErrorEnum> Map<Integer, E> createErrorMap(E[] supportedErrors) {
        // An empty array gives an empty map. If two entries share a code, the later one in the
        // array overwrites the earlier.
        Objects.requireNonNull(supportedErrors);
        final Map<Integer, E> errorCodeToErrorTypeMap = new HashMap<Integer, E>();
        for (E errorType : supportedErrors) {
            errorCodeToErrorTypeMap.put(errorType.getErrorCode(), errorType);
        }
        return errorCodeToErrorTypeMap;
    }
    
    /**
     * Extracts the error code and builds the user readable message. For unknown error codes
     * it will return "Unsupported error" message.
     */
    public static <E extends Enum<E> & ErrorEnum> String mapErrorCodeToDescription(int errorCode,
            Map<Integer, E> errorMap) {
        Objects.requireNonNull(errorMap);
        // This is the fallback text, in lowercase hex. For example, 255 gives "Unsupported error:
        // 0xff" and -1 gives "0xffffffff".
        String message = String.format(Locale.US,
                "Unsupported error: 0x%x", 
                errorCode);
        if (containsErrorCode(errorCode, errorMap)) {
            E error = fromErrorCode(errorCode, errorMap);
            message = toString(error);
        }
        return message;
    }
    
    /**
     * Returns whether the error code is found in the error map.
     */
    public static <E extends Enum<E> & ErrorEnum> boolean containsErrorCode(int errorCode, 
            Map<Integer, E> errorMap) {
        Objects.requireNonNull(errorMap);
       return errorMap.containsKey(errorCode);
    }
        
    /**
     * Returns the enum instance corresponding to an error code. Null if the code is not found.
     */
    public static <E extends Enum<E> & ErrorEnum> E fromErrorCode(int errorCode, 
            Map<Integer, E> errorMap) {
        Objects.requireNonNull(errorMap);
        // An absent code returns null rather than throwing.
        if (errorMap.containsKey(errorCode)) {            
            return errorMap.get(errorCode);
        } else {
            return null;
        }
    }
       
    @SuppressFBWarnings(
            value = "BC_UNCONFIRMED_CAST",
            justification = "It is a bug from findbugs")    
    public static <E extends Enum<E> & ErrorEnum> String toString(E error) {
        Objects.requireNonNull(error);
        // For example, code 26 with name FOO and description "bad" gives "Error 0x1a: FOO: bad".
        String message = String.format(Locale.US,
                "Error 0x%x: %s: %s",
                ((ErrorEnum) error).getErrorCode(), error.name(), 
                ((ErrorEnum) error).getDescription());
        return message;
    }        
}
