package app.data;

/**
 * Every field, including kind, stays null until set. setSeed keeps the passed array itself, so
 * later writes to that array change the stored seed.
 */
public class Token {
    private String tokenId = null;
    private String label = null;
    private byte[] seed = null;
    private TokenKind kind = null;
    private String serialNumber = null;
    private String issuer = null;

    public Token setTokenId(String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public Token setKind(TokenKind kind) {
        this.kind = kind;
        return this;
    }

    public Token setSeed(byte[] seedBytes) {
        this.seed = seedBytes;
        return this;
    }

    public Token setLabel(String label) {
        this.label = label;
        return this;
    }

    public Token setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public Token setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public byte[] getSeed() {
        return seed;
    }

    public TokenKind getKind() {
        return kind;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getIssuer() {
        return issuer;
    }

    public static enum TokenKind {
        REGULAR_TOKEN,
        TEST_TOKEN,
        FACTORY_TOKEN
    }
}
