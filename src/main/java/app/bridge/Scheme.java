/*
 * Two protocol constants, each mapped by getHash to a fixed 40-character lowercase hex string.
 */
package app.bridge;

/** 协议类型 */
public enum Scheme {
    HTTPS,          // HTTPS 协议
    HTTP;           // HTTP 协议

    /** 获取 Hash 值 */
    final public String getHash() {
        switch (this) {
            case HTTPS:
                return "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49";
            case HTTP:
                return "8b09b4ce57519f8a0208d0abe4ccc24b0181e349";
            default:
                // Unreachable while both constants have a case; a newly added constant without one
                // would throw here.
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }
}
