package app.core;

import java.io.InputStream;

/**
 * A named sound resource: "/name.mid" (audio/midi) or, where there is none, "/name.wav"
 * (audio/x-wav). stream is null when neither exists.
 */
public final class SoundLoader {

    public String name;
    public String type;
    public InputStream stream;

    public SoundLoader(String name) {
        this.name = name;
        this.type = "audio/midi";
        this.stream = getClass().getResourceAsStream("/" + name + ".mid");
        if (this.stream == null) {
            this.type = "audio/x-wav";
            this.stream = getClass().getResourceAsStream("/" + name + ".wav");
        }
    }
}
