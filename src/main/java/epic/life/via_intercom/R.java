package epic.life.via_intercom;

public final class R {
    private R() {
    }
}
