/*
 * Immutable pair of flags for a GraphQL response parse, success and retryable, compared by value
 * over both flags.
 */
package com.amazon.imdb.tv.mobile.app.appcontext;

public final class GraphqlResponseParserStatus {

    public final boolean success;

    public final boolean retryable;

    public GraphqlResponseParserStatus(boolean success, boolean retryable) {
        this.success = success;
        this.retryable = retryable;
    }

    /** A status that is not retryable. */
    public GraphqlResponseParserStatus(boolean success) {
        this(success, false);
    }

    public GraphqlResponseParserStatus(boolean success, boolean retryable, int mask) {
        // The 2 bit of mask forces retryable to false, and other bits are ignored. For example,
        // (true, true, 2) gives retryable=false, while (true, true, 1) keeps it true.
        retryable = (mask & 2) != 0 ? false : retryable;
        this.success = success;
        this.retryable = retryable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GraphqlResponseParserStatus)) {
            return false;
        }

        GraphqlResponseParserStatus parserStatus = (GraphqlResponseParserStatus) obj;

        if (this.success != parserStatus.success) {
            return false;
        }
        return this.retryable == parserStatus.retryable;
    }

    @Override
    public int hashCode() {
        // Computes 31 times the success flag plus the retryable flag, each as 0 or 1. The four
        // states therefore hash to 0, 1, 31 and 32, which stays consistent with equals.
        int successHash = this.success ? 1 : 0;
        return successHash * 31 + (this.retryable ? 1 : 0);
    }

    @Override
    public String toString() {
        // For example, this produces "GraphqlResponseParserStatus(success=true, retryable=false)".
        StringBuilder sb = new StringBuilder();
        sb.append("GraphqlResponseParserStatus(");
        sb.append("success=");
        sb.append(this.success);
        sb.append(", ");
        sb.append("retryable=");
        sb.append(this.retryable);
        sb.append(')');
        return sb.toString();
    }
}
