// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

/** Error codes of sign-in API calls. */
public final class MAPError {
    private MAPError() {
    }

    /** An error with its code and message. */
    public static class ErrorType {
        private final int mCode;
        private final String mMessage;

        ErrorType(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        public int getErrorCode() {
            return mCode;
        }

        public String getErrorMessage() {
            return mMessage;
        }
    }

    public static final class CommonError {
        public static final ErrorType BAD_REQUEST = new ErrorType(1, "Bad request");
        public static final ErrorType NETWORK_ERROR = new ErrorType(3, "Network error");
        public static final ErrorType SERVER_ERROR = new ErrorType(4, "Server error");
        public static final ErrorType PARSE_ERROR = new ErrorType(5, "Parse error");
        public static final ErrorType INVALID_RESPONSE = new ErrorType(6, "Invalid response");
        public static final ErrorType OPERATION_CANCELLED = new ErrorType(7, "Operation cancelled");

        private CommonError() {
        }
    }

    public static final class ActorError {
        public static final ErrorType GET_ACTOR_ACCESS_TOKEN_FAILED = new ErrorType(101, "Get actor access token failed");

        private ActorError() {
        }
    }
}
