package co.midalor.logger;

public final class R {
}
