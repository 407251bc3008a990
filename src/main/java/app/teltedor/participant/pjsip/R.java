package app.teltedor.participant.pjsip;

public final class R {
  private R() {}
}
