package unnamed;

public final class EngineResponse {
    public String baseUrl;
    public byte fontSize;
    public DataPacket content;
    public String encoding;
    public String description;
    public boolean enabled;
    public String title;
    public byte[] payload;
    public BrokerSecurityResponse securityNotice;
    public String url;

    /**
     * fontSize stays -1 (keep the current font) until assigned; other fields keep Java defaults.
     */
    public EngineResponse(){
        fontSize = -1;
    }
}
