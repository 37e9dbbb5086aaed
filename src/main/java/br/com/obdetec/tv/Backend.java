package br.com.obdetec.tv;

/**
 * Contrato comum dos motores de playback.
 *
 * <p>Eventos chegam pelo {@link L}. pos()/dur()/playing() sao polling de
 * valores em cache.
 */
public interface Backend {

    /** Eventos de playback. */
    interface L {
        void buffering(boolean on);

        /**
         * Sent once per open(), not again after a rebuffer.
         */
        void ready();        // primeira vez que comecou a tocar

        void rendered();     // primeiro frame renderizado

        void end();          // fim da midia

        void error(String code);

        void size(int w, int h);
    }

    /** nome curto para labels, ex.: "exo". */
    String name();

    /**
     * ExoBackend resumes at startMs when it is above zero and otherwise starts at the default
     * position. cacheMs sets the buffer budget, and a changed value rebuilds the player.
     */
    void open(String url, long startMs, boolean isLive, int cacheMs);

    void play();

    void pause();

    void seek(long ms);

    long pos();

    long dur();

    boolean playing();

    /** Para o playback e solta o surface. */
    void stop();

    /** Solta o motor. Pode ser reconstruido por open() depois. */
    void release();

    /** Se o motor preenche o container sozinho. */
    boolean fitsItself();

    void window(int x, int y);
}
