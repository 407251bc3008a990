package app.teltedor.participant;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.teltedor.participant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 2010;
  public static final String VERSION_NAME = "0.2.9";
  public static final boolean SENTRY_ENABLED = true;
  public static final String ENROLLMENT_HOST = "control.participant.example";
  public static final String SIP_HOST = "voip.participant.example";
  public static final String SENTRY_DSN =
      "https://SENTRY_PUBLIC_KEY@o0.ingest.de.sentry.io/0";
}
