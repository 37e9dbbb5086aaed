package br.com.obdetec.tv;

/** Flag do sabor de build. */
final class Flavor {
    /**
     * A compile-time constant, so code guarded by it is dropped when false.
     */
    static final boolean PLAY = false;
}
