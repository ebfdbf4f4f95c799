package app.rtmp;

import java.util.Arrays;

/**
 * A command or data message. A command is name, transaction id, command object ({@link #arg}) and
 * the rest ({@link #args}: one value as is, several as an Object[], none as null); a data message
 * is name, first value ({@link #arg}) and the rest ({@link #args}).
 */
public final class CommandMessage {

    public final String name;
    public final int transactionId;
    public final Object arg;
    public final Object args;
    /**
     * What a handler message ({@code onMetaData}, {@code onCuePoint}, ...) carries; null otherwise.
     */
    public final Object value;

    /**
     * An invocation.
     */
    public CommandMessage(int transactionId, String name, Object command, Object args) {
        this(transactionId, name, command, args, null);
    }

    /**
     * No reply wanted: transaction id 0.
     */
    public CommandMessage(String name, Object command, Object args) {
        this(0, name, command, args, null);
    }

    /**
     * A handler message: its value is also the first value written.
     */
    public CommandMessage(String name, Object value) {
        this(0, name, value, null, value);
    }

    private CommandMessage(int transactionId, String name, Object arg, Object args, Object value) {
        this.transactionId = transactionId;
        this.name = name;
        this.arg = arg;
        this.args = args;
        this.value = value;
    }

    @Override
    public String toString() {
        return "CommandMessage [" + name + ", " + transactionId + ", " + arg + ", "
                + (args instanceof Object[] ? Arrays.toString((Object[]) args) : args) + "]";
    }
}
