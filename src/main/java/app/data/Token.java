/*
 * Holds token metadata: an id, a label, raw seed bytes, a kind from TokenKind and validity bounds
 * kept as strings. Every field starts null, and each setter stores its argument and returns this
 * for chaining.
 */
package app.data;

public class Token {
    private String tokenId = null;
    private String label = null;
    private byte[] seed = null;
    private TokenKind kind = null;
    /**
     * The bounds are plain strings; nothing here parses or compares them.
     */
    private String notAfter = null;
    private String notBefore = null;

    public Token setTokenId(String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public Token setKind(TokenKind kind) {
        this.kind = kind;
        return this;
    }

    /**
     * The seed array is kept as given, not copied, and getSeed returns that same array.
     */
    public Token setSeed(byte[] seedBytes) {
        this.seed = seedBytes;
        return this;
    }

    public Token setLabel(String label) {
        this.label = label;
        return this;
    }

    public Token setNotAfter(String notAfter) {
        this.notAfter = notAfter;
        return this;
    }

    public Token setNotBefore(String notBefore) {
        this.notBefore = notBefore;
        return this;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSeed() {
        return seed;
    }

    public TokenKind getKind() {
        return kind;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public static enum TokenKind {
        REGULAR_TOKEN,
        TEST_TOKEN,
        FACTORY_TOKEN
    }
}
