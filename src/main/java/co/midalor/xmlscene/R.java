package co.midalor.xmlscene;

public final class R {
}
