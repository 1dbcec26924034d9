package tech.lorbedor.saya.nativeholistic;

public final class R {
    private R() {
    }
}
