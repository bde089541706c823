package unnamed;

/**
 * The session record the MIDlet hands to ResourceManager.initialize, with the carrier, device and
 * server from the JAD; sessionKey is chosen at random for each instance.
 */
public final class SaveRecord {
   private volatile int sessionKey = RandomUtil.nextBounded(Integer.MAX_VALUE);
   private byte typeCode;
   private byte carrierId;
   private byte level;
   private int score;
   private byte slot;
   private int deviceId;
   private String nameText;
   private String server;

   public SaveRecord(byte typeCode, byte carrierId, byte level, int score, byte slot, int deviceId, String nameText, String server) {
      this.typeCode = typeCode;
      this.carrierId = carrierId;
      this.level = level;
      this.score = score;
      this.slot = slot;
      this.deviceId = deviceId;
      this.nameText = nameText;
      this.server = server;
   }
}
