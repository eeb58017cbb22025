package unnamed;

public final class EngineResponse {
    public String key;
    public byte status;
    public DataPacket handler;
    public String text;
    public String description;
    public boolean enabled;
    public String title;
    public byte[] payload;
    public BrokerSecurityResponse target;
    public String url;

    /**
     * status stays -1 until assigned; other fields keep Java defaults.
     */
    public EngineResponse(){
        status = -1;
    }
}
