package app.teltedor.participant;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f07001b;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a0021;
    public static int google_api_key = 0x7f0a0022;
    public static int google_app_id = 0x7f0a0023;
    public static int project_id = 0x7f0a0061;

    private string() {}
  }

  public static final class style {
    public static int Theme_TelteDorParticipant = 0x7f0b000a;

    private style() {}
  }
}
