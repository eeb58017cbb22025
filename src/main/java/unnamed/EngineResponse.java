package unnamed;

public final class EngineResponse {
    public String baseUrl;
    public byte fontStyle;
    public DataPacket content;
    public String encoding;
    public String description;
    public boolean enabled;
    public String title;
    public byte[] payload;
    public BrokerSecurityResponse security;
    public String url;

    /**
     * fontStyle stays -1 (keep the current font) until assigned; other fields keep Java defaults.
     */
    public EngineResponse(){
        fontStyle = -1;
    }
}
